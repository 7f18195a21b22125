package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.pwb.IPDClient;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Clasa abstracta de baza a tuturor delegatilor pentru persistenta
 * 
 */
public abstract class PersistenceDelegate<T extends PersistentObject> implements IPersistenceDelegate<T>,IDynamicSqlHelper {

    //resource bundle
    public static final String BUNDLE_NAME = "PersistenceDelegateMessages_Res"; 
    
    /**
     * Logger-ul pentru clasa specifica
     */
    protected final Logger logger = Logger.getLogger(getClass());
    
    protected static final int QUERY_TIMEOUT = 5;

    /**
     * Remove statement
     */
    protected String REMOVE;
    /**
     * Create statement
     */
    protected String CREATE;
    /**
     * Store statement
     */
    protected String STORE;
    /**
     * Load statement
     */
    protected String LOAD;
    /**
     * Declaram campurile uzuale;
     */
    protected String TABLE_FIELDS;
    /**
     * Fields left out when not all fields are requested
     */
    protected String[] TABLE_FIELDS_NOTLOADED;
    /**
     * Statement that locks the record and returns its update info
     */
    protected String LOCK_AND_GET_UPD_INFO;
    /**
     * Numele tabelei
     */
    protected String TABLENAME;
    /**
     * ID-ul tabelei
     */
    protected String TABLENAME_ID;
		
 	/**
	 * Begin and end Date
	 */
	protected String DATEACTIVE = "DATEACTIVE";
	/**
	 * Together with DATEACTIVE, these are the column names checkLifeSpan uses for a record's
	 * validity interval; a subclass whose table names these columns differently reassigns them.
	 */
	protected String DATEINACTIVE = "DATEINACTIVE";
        
    /**
     * Adding possibility to different rows to return additional results based on different columns;
     * index 0 of each row is the visible column, the other indexes are its duplicates
     */
    protected int[][] duplicateColumnsByRowNum;
    /**
     * duplicat for additional columns (used in the same way like duplicateColumnsByRowNum
     */
    protected Object[][] additionalColumnsByRowNum;
    
    /**
     * An helper for this pd
     */
    protected final PersistenceDelegateHelper persistenceDelegateHelper = new PersistenceDelegateHelper(getClass());

    /**
     * might be helpfull in case of duplicate columns, by rowNum
     * @param visibleColumns
     */
    
    protected void removeDuplicateColumns(ArrayList visibleColumns) {
        // A null override array means there are no duplicate groups, so the list stays as it is.
        // In each group the first entry is the visible column and the rest are its duplicates,
        // which are dropped only when the visible one is present. Example: groups {{2,5,7}} and
        // list [1,2,5,7] leave [1,2]; with list [1,5,7] nothing is removed because 2 is absent.
        if (getDuplicateColumnsByRowNumOverride() == null || getDuplicateColumnsByRowNumOverride().length < 0) {
            return;
        }
        for (int i = 0; i < getDuplicateColumnsByRowNumOverride().length; i++) {
            // The group's first index is boxed so that contains compares it by value against the
            // Integer entries of the list.
            Integer first = getDuplicateColumnsByRowNumOverride()[i][0];
            if (visibleColumns.contains(first)) {
                for (int j = 1; j < getDuplicateColumnsByRowNumOverride()[i].length; j++) {
                    // Passing an Integer object makes ArrayList.remove delete the matching element
                    // by value; a plain int would be taken as a position and remove the wrong
                    // entry or throw.
                    visibleColumns.remove(Integer.valueOf(getDuplicateColumnsByRowNumOverride()[i][j]));
                }
            }
        }
    }
    
    /**
     * Same as injectOnColumnNames with the numeric suffix switched on, so every column expression
     * gets a distinct alias.
     */
    private String injectAliasesOnColumnNames(String names, String alias) {
        return injectOnColumnNames(names, alias, true);
    }
    
    private String injectOnColumnNames(String names, String alias, boolean additionalAlias) {
        // The input lists column expressions separated by "&&"; each piece becomes "piece alias"
        // or, with the suffix on, "piece aliasN" where N is its position from 0. Example:
        // "A.X&&B.Y" with alias "c" gives "A.X c0,B.Y c1".
        String[] str = names.split("&&");
        String result = "";
        for (int i = 0; i < str.length; i++) {
            result += "," + str[i] + " " + alias + (additionalAlias ? i : "");
        }
        // Every piece was prefixed by a comma, so dropping the first character removes only the
        // leading one; an input without "&&" still yields one piece.
        return result.substring(1);
    }
    
    /**
     * returnzaza un string cu numarul coloanelor din sql vizibile in grid
     * @param sc
     * @return
     */
    protected String getVisibleColumns(SelectionCriteria sc) {
    	// Each visible index is appended after a comma, so [0,3] gives ",0,3" and a null or empty
    	// list gives "". Entries must be Integer objects or the cast fails.
    	StringBuilder result = new StringBuilder("");
        ArrayList visible = sc.getVisibleColumns();
        if (visible != null) {
	        for (Iterator it = visible.iterator(); it.hasNext();) {
	            int idx = ((Integer) it.next()).intValue();
                ABSUtil.concatenateStringsToStringBuilder(result, new String[]{",", String.valueOf(idx)});
	       }
        }
       return result.toString();
    }

    /**
     * returneaza un vector de boolean care contine True pentru coloanele vizibile in grid
     * @param sc
     * @param maxCol maximul de coloane care returneaza datele sql
     * @return
     */
    public boolean[] getVisibleColumns(SelectionCriteria sc, int maxCol) {
    	// Duplicate columns are stripped from the criteria's list before flagging, so only the
    	// visible member of each duplicate group is marked. Every index must be below maxCol:
    	// maxCol 5 and visible [0,4] give {true,false,false,false,true}, while index 5 throws
    	// ArrayIndexOutOfBoundsException.
    	ArrayList visible = sc.getVisibleColumns();
    	removeDuplicateColumns(visible);
    	boolean[] result = new boolean[maxCol];
    	for (Iterator it = visible.iterator(); it.hasNext();) {
    		int idx = ((Integer) it.next()).intValue();
			result[idx] = true;
   		}
        return result;
    }
    
    /**
     * returneaza un vector de boolean care contine True pentru coloanele aditionale vizibile in grid
     * @param sc
     * @return
     */
    public boolean[] getVisibleAdditionalColumns(SelectionCriteria sc) {
    	// One flag per row of the additional-columns table, which comes from the session override
    	// when one is set. A row is flagged when any entry except its last is a visible column
    	// index. Example: row {4, 6, x} is true when 4 or 6 is still visible after duplicate
    	// removal.
    	ArrayList visible = sc.getVisibleColumns();
    	removeDuplicateColumns(visible);
    	boolean[] result = new boolean[getAdditionalColumnsByRowNumOverride().length];
    	for (int i = 0; i < getAdditionalColumnsByRowNumOverride().length; i++) {
    	    // The bound length - 1 keeps the row's final element out of the comparison; every
    	    // earlier element is cast to Integer, so those positions must hold column indexes.
    	    for (int j = 0; j < getAdditionalColumnsByRowNumOverride()[i].length - 1; j++) {
        		Integer columnIndex = (Integer) getAdditionalColumnsByRowNumOverride()[i][j];
        		if (visible.contains(columnIndex)) {
        		    result[i] = true;
        		}
            }
    	}
        return result;
    }
    
    /**
     * The base class has no index-to-column mapping and answers the empty string; delegates that
     * support the lookup override it.
     */
    @Override
    public String getDBColumnNameByIndex(int index){
    	return "";
    }
    

    public static boolean isCountSelect(SelectionCriteria sc) {
        // A begin row of 0 marks a count query, and doBindRowLoadVariables then binds no row
        // bounds; any other begin row, negative ones included, is treated as a paged load.
        if (sc.getBeginRow() == 0) {
            return true;
        } else {
			return false;
		}
    }
    /**
     * 
     * @param tableName
     * @return
     * @throws Exception
     */
    public long getTableNextID(final String tableName) throws Exception {
        // Sequence names are "SEQ_" plus the table name, so table ORDERS reads SEQ_ORDERS; the
        // value comes through the current transaction's connection.
        return getSequenceNextVal("SEQ_" + tableName);
    }

    /**
     * Failures, such as an unknown sequence, are passed to ExceptionHandlerServer.handle; if that
     * returns, the method answers id, which is still -1 unless the value had already been read.
     */
    @Override
	public long getSequenceNextVal(String seqName) throws ServerArchipelException {
        if (logger.isDebugEnabled()) {
			logger.debug("getSequenceNextValOnTrans seqName=" + seqName);
		}
        Connection conn = null;
        long id = -1;
        try {
            conn = Transaction.getConnection();
            id = getSequenceNextVal(conn, seqName);
            if (logger.isDebugEnabled()) {
				logger.debug("getSequenceNextValOnTrans returns " + id);
			}
            return id;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return id;
        }
    }

    /**
     * Retuneaza urmatorul ID pentru tabela cu numele primit, din secventa SEQ_ + numele tabelei
     * 
     * @param conn
     * @param tableName
     * @return
     * @throws SQLException
     */
    public long getTableNextID(final Connection conn, final String tableName) throws SQLException {
        // Variant for callers that already hold a connection, with the same "SEQ_" naming rule.
        return getSequenceNextVal(conn, "SEQ_" + tableName);
    }

    /**
     * Returns the value of a sequence
     * 
     * @param conn
     * @param seqName
     * @return 
     * @throws SQLException
     */
    public long getSequenceNextVal(Connection conn, String seqName) throws SQLException {
        // Every sequence read goes through the Oracle form, which selects nextval from DUAL.
        return getSequenceNextValOracle(conn, seqName);
    }

    public long getSequenceNextValOracle(Connection conn, String seqName) throws SQLException {
        if (logger.isDebugEnabled()) {
			logger.debug("getSequenceNextValOracle seqName=" + seqName);
		}
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The sequence name is concatenated into the text because JDBC parameters bind values but
        // not object names, so seqName must be a plain identifier.
        final String sqlStatement = "select " + seqName + ".nextval from DUAL";
        try {
            stmt = conn.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            // Each call consumes one sequence value; an empty result answers -1, which callers
            // must not treat as a real id.
            if (rs.next()) {
                final long id = rs.getLong(1);
                if (logger.isDebugEnabled()) {
					logger.debug("getSequenceNextValOracle returns=" + id);
				}
                return id;
            } else {
                return -1;
            }
        } finally {
            // Result set and statement are closed even when the query throws; the connection stays
            // open for the transaction.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The one-argument create keeps constraint violations handled rather than thrown.
     */
    @Override
    public long create(final T obj) throws ServerArchipelException {
        return create(obj, true);
    }

    @Override
    public long create(final T obj, boolean logUniqueConstrainedException) throws ServerArchipelException {
        // In conversion mode both hooks are skipped, so rows are inserted without running
        // actionsBeforeCreatePO or actionsAfterCreatePO.
        long id = -1;
        if (!getSession().isConversion()) {
            actionsBeforeCreatePO(obj);
        }
        // The flag is a session variable that createInfo reads; with false, a duplicate-value or
        // primary-key violation comes back as UniqueConstrainedException. The finally sets it back
        // to true even when createInfo throws, so the next create or store in the same session
        // starts with handling on.
        setLogUniqueConstrainedException(logUniqueConstrainedException);
        try {
            id = createInfo(obj);
        } finally {
            setLogUniqueConstrainedException(true);
        }
        // The after hook runs only when createInfo returned normally; an exception from the insert
        // skips it.
        if (!getSession().isConversion()) {
            actionsAfterCreatePO(obj);
        }
        return id;
    }

    /**
     * Unlike create(obj, boolean), this variant leaves the constraint flag at its current session
     * value and calls the two-argument after hook with withExtraInfoSet.
     */
    @Override
    public long create(boolean withExtraInfoSet, final T obj) throws ServerArchipelException {
        long id = -1;
        if (!getSession().isConversion()) {
            actionsBeforeCreatePO(obj);
        }
        id = createInfo(obj);
        if (!getSession().isConversion()) {
            actionsAfterCreatePO(obj, withExtraInfoSet);
        }
        return id;
    }

    protected PreparedStatement getPrepareStatement(Connection conn, PersistentObject obj, boolean createOperation)
            throws ServerArchipelException {
        // CREATE is used for inserts and STORE for updates; obj is handed in so an overriding
        // delegate can pick a statement per object. On failure the handler runs and null is
        // returned if it returns.
        try {
            if (createOperation) {
                return conn.prepareStatement(CREATE);
            } else {
                return conn.prepareStatement(STORE);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
    }

    @Override
    public long createInfo(final T obj) throws ServerArchipelException {
        // Order of work: take the transaction connection, read the session user id, prepare
        // CREATE, let the subclass bind and execute it, then write the returned id back into obj.
        // Only the statement is closed in the finally.
        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;
        long id = -1;
        try {
            conn = Transaction.getConnection();
            sysUserID = getSysUserID();
            stmt = getPrepareStatement(conn, obj, true);
            id = create(stmt, obj, sysUserID);
            // The id is written into obj only after the subclass insert returned, so a failed
            // create leaves the object's id untouched.
            obj.setID(id);
			return id;
            
        }catch (Exception ex) {
        	// Only the two unique-violation error codes become UniqueConstrainedException, and
        	// only when handling was switched off for this call; the exception carries the vendor
        	// error code as text. Every other failure, and every unique violation while the flag
        	// is true, goes to ExceptionHandlerServer.handle.
        	if (!isLogUniqueConstrainedException() && ex instanceof SQLException
					&& (((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX
							|| ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)) {
                throw new UniqueConstrainedException(
                        ((SQLException)ex).getErrorCode() + "", ex.getMessage());
            }
            ExceptionHandlerServer.handle(ex);
            // Reached only when the handler returns; id is normally still -1 here.
            return id;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Creeaza obj folosind stmt.
     * @param stmt
     * @param obj
     * @param sysUserID
     * @return
     * @throws Exception
     */
    public abstract long create(PreparedStatement stmt, T obj, long sysUserID) throws Exception;

  
    /**
     * Empty hook called before the insert unless the session is in conversion mode; an override
     * sees obj before CREATE is bound.
     */
    protected void actionsBeforeCreatePO(T obj) throws ServerArchipelException {
        // implemented to be overwriten if is necessary
    }

    /**
     * Se realizeaza actiunile dupa create
     */
    protected void actionsAfterCreatePO(T obj) throws ServerArchipelException {
        // implemented to be overwriten if is necessary
    }

    /**
     * Only create(boolean, T) calls this overload; the other create methods call the one-argument
     * hook.
     */
    protected void actionsAfterCreatePO(T obj, boolean withExtraInfoSet) throws ServerArchipelException {
        // implemented to be overwriten if is necessary
    }

    /**
     * Conversion sessions skip the check. Otherwise the row is locked and its stored timestamp
     * compared with the one obj carries; a difference means the row was written since obj was
     * read, and RecordChangedException reports the stored user id and timestamp. Example: obj
     * holds T1 and the row holds T2, so store stops before any hook or update.
     */
    @Override
    public void checkTimestamp(final T obj) throws ServerArchipelException {
            if(getSession().isConversion()){
                return;
            }
        final POUpdateInfo poUpdateInfo = lockAndGetUpdateInfo(obj);
        if (!poUpdateInfo.getTimestamp().equals(obj.getTimestamp())) {
            throw new RecordChangedException(poUpdateInfo);
        }
    }

    /**
     * Same check, with waitForLock added to the lock statement.
     */
    @Override
    public void checkTimestamp(final T obj, final String waitForLock) throws ServerArchipelException {
            if(getSession().isConversion()){
                return;
            }
        final POUpdateInfo poUpdateInfo = lockAndGetUpdateInfo(obj, waitForLock);
        if (!poUpdateInfo.getTimestamp().equals(obj.getTimestamp())) {
            throw new RecordChangedException(poUpdateInfo);
        }
    }

    /**
     * @param obj
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public POUpdateInfo lockAndGetUpdateInfo(final T obj) throws ServerArchipelException {
        // An empty suffix runs the lock statement exactly as the subclass defined it.
        return lockAndGetUpdateInfo(obj, "");
    }

    /**
     * @param obj
     * @param waitForLock
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public POUpdateInfo lockAndGetUpdateInfo(final T obj, final String waitForLock) throws ServerArchipelException {
        // A delegate that never sets LOCK_AND_GET_UPD_INFO cannot take the row lock; store skips
        // checkTimestamp in that case, but direct callers get this exception.
        if (LOCK_AND_GET_UPD_INFO == null) {
            throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in "
                    + this.getClass().getName(), null);
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            // A non-empty suffix is appended after one space, so it must be valid trailing SQL for
            // the lock statement; null and "" both mean no suffix.
            if (waitForLock != null && !waitForLock.equals("")) {
                stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO + " " + waitForLock);
            } else {
                stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
            }
            // The lock statement has a single parameter, the object's id.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column 1 is read as the last writer's user id and column 2 as the stored
                // timestamp.
                return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
            } else {
                // No matching row is raised as a NO_DATA_FOUND SQLException, which the catch
                // routes to the handler like any other failure; null is returned if the handler
                // returns.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            // Close failures also go to the handler, so one can surface after the row was read.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * 
     * Incarca datele generale si cele de detaliu ale obj
     * @param obj
     */
    @Override
    public void load(final T obj) throws ServerArchipelException {
        // The main row is loaded first, then the details; loadDetailsWrapper runs whenever
        // loadInfo returns, including after a not-found that was only handled.
        loadInfo(obj);
        loadDetailsWrapper(obj);
    }


    @Override
    public void load(final T obj, boolean logNoDataFound) throws ServerArchipelException {
        // With logNoDataFound false a missing row throws NoDataFoundException out of loadInfo, so
        // no details are loaded.
        loadInfo(obj, logNoDataFound);
        loadDetailsWrapper(obj);
    }

    private void loadDetailsWrapper(T obj) throws ServerArchipelException {
        // Details use cache level 1 of the transaction's cache manager, separate from level 0 used
        // by loadInfo for main rows; a hit copies the cached values into obj by id and skips
        // loadDetails.
        try {
            if (Transaction.isCaching()
                    && AppServer.getCurrentTransaction().getCacheManager().getCache(1)
                            .isCached(obj)) {
                AppServer.getCurrentTransaction().getCacheManager().getCache(1)
                        .copyValues(obj, obj.getID());
                return;
            }
        } catch (Exception ex) {
            // Cache errors are only logged, so a failing cache falls back to loading from the
            // database.
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        loadDetails(obj);

        try {
            // The loaded object enters the detail cache only when the transaction has caching on.
            if (Transaction.isCaching()) {
                AppServer.getCurrentTransaction().getCacheManager().getCache(1)
                        .addToCache(obj);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
    }
    
    /**
     * 
     * Incarca datele generale din  DB fara cele de detaliu ale obj
     * @param obj
     */
    @Override
    public void loadInfo(final T obj) throws ServerArchipelException {
        // Default loading handles a missing row instead of throwing it.
        loadInfo(obj, true);
    }
    

    /**
     * Method to be overwriten if is needed
     */
    @Override
    public void loadInfo(final T obj, boolean logNoDataFoundException) throws ServerArchipelException {
        try {
            // A level-0 cache hit copies the cached main-row values into obj by obj.getID() and
            // skips the query, so the id must be set before loading.
            if (Transaction.isCaching()
                    && AppServer.getCurrentTransaction().getCacheManager().getCache(0)
                            .isCached(obj)) {
                AppServer.getCurrentTransaction().getCacheManager().getCache(0).copyValues(obj,
                        obj.getID());
                return;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Transaction.getConnection();
			// LOAD is prepared on the transaction connection and handed to the subclass loadInfo,
			// which fills obj from it.
			stmt = conn.prepareStatement(LOAD);
            loadInfo(stmt, obj);
            
            try {
                // Only a load that returned normally is cached, so failed loads never enter cache
                // level 0.
                if (Transaction.isCaching()) {
                    AppServer.getCurrentTransaction().getCacheManager().getCache(0).addToCache(
                            obj);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.addToLogOnly(ex.toString());
            }
            
        } catch (SQLException ndfex) {
            // NO_DATA_FOUND is split by the flag: true hands it to the handler and returns, false
            // throws NoDataFoundException built from the localized "msgDatabaseError" text and the
            // error code, letting callers test for absence. Any other SQL error always goes to the
            // handler.
            if (ndfex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                if (logNoDataFoundException) {
                    ExceptionHandlerServer.handle(ndfex);
                    return;
                }
                throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " "
                        + ndfex.getErrorCode() + "." , ndfex.getMessage());
            } else {
                ExceptionHandlerServer.handle(ndfex);
                return;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    @Override
    public int getTableFieldsCount() {
        // Counts comma-separated entries, so "ID,CODE,NAME" gives 3 and a null field list gives 0.
        return TABLE_FIELDS != null ? TABLE_FIELDS.split(",").length : 0;
    }
    
    @Override
    public String getTableFields(boolean all){
    	// No alias; all false leaves out the not-loaded fields.
    	return getTableFields(null,all);
    }
    
    @Override
    public String getTableFields(){
    	// Every field, without alias.
    	return getTableFields(null);
    }

    @Override
    public String getTableFields(String alias){
    	return getTableFields(alias,true);
    }

    @Override
    public String getTableFields(String alias, boolean all){
    	// Not-loaded entries are removed by plain text replacement of every occurrence, so each
    	// entry needs its separating comma: with "ID,CODE,NAME" the entry ",NAME" gives "ID,CODE",
    	// while "NAME" would leave "ID,CODE,". With all true or no not-loaded entries the stored
    	// list is returned as it is.
    	String _table_fields=TABLE_FIELDS;
    	
    	if(alias==null){
    		if(!all && TABLE_FIELDS_NOTLOADED!=null && TABLE_FIELDS_NOTLOADED.length>0){
        		for(int i=0;i<TABLE_FIELDS_NOTLOADED.length;i++){
        			if(TABLE_FIELDS_NOTLOADED[i]!=null && _table_fields.indexOf(TABLE_FIELDS_NOTLOADED[i])>=0){
        				_table_fields=_table_fields.replace(TABLE_FIELDS_NOTLOADED[i],"");
        			}
        		}   
                return _table_fields; 
        	}
    	
    		return _table_fields;    		
    	}else{
    		
        	if(!all && TABLE_FIELDS_NOTLOADED!=null && TABLE_FIELDS_NOTLOADED.length>0){
        		for(int i=0;i<TABLE_FIELDS_NOTLOADED.length;i++){
        			if(TABLE_FIELDS_NOTLOADED[i]!=null){
        				_table_fields=_table_fields.replace(TABLE_FIELDS_NOTLOADED[i],"");
        			}
        		}   
        	}

    		// The alias is put before the first field and after every comma, so "ID,CODE" with
    		// alias "t" becomes "t.ID, t.CODE"; the same textual removal of not-loaded entries
    		// happens first when all is false.
    		return  alias+"."+_table_fields.replaceAll(",",", "+alias+".");    		
    	}
    }

      
   /**
    * 
    * @param rs
    * @param po
    * @param idx
    * @throws SQLException
    */
    @Override
    public int readDataIntoObject(ResultSet rs, T po, int idx) throws SQLException {
    	// The default reads nothing and returns 0; delegates able to read their columns from a
    	// shared result set starting at idx override it, and the genericReadDataIntoObject helpers
    	// reach those overrides through the delegate registry.
    	return 0;
    }

    /**
     * 
     * @param rs
     * @param po
     * @param idx
     * @param loadAll
     * @throws SQLException
     */
    @Override
    public int readDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll) throws SQLException {
    	// Same default for the loadAll variant.
    	return 0;
    }
    
    /**
     * Implemented per table: receives LOAD already prepared and fills obj from it. An SQLException
     * with NO_DATA_FOUND thrown here is treated by loadInfo(obj, boolean) as a missing row; reload
     * raises exactly that after its retries fail.
     */
    public abstract void loadInfo(PreparedStatement stmt, T obj) throws Exception;
    
    /**
     * Per tip de obiect incarca diverse detalii despre el, implementat acolo unde e cazul
     */
    @Override
    public void loadDetails(final T obj) throws ServerArchipelException {
        // implemented to be overwriten if is necessary

    }
    
    /**
     * 
     * @param id
     * @throws ServerArchipelException
     */
    @Override
    public void remove(final long id) throws ServerArchipelException {
        // Removing by id alone handles a missing row and runs the hooks.
        remove(id, true);
    }

    /**
     * @param id
     * @param logNoDataFoundException
     * @throws ServerArchipelException
     */
    @Override
    public void remove(long id, boolean logNoDataFoundException) throws ServerArchipelException {
        // Keeps the hooks on.
        remove(id, logNoDataFoundException, true);
    }
    
    /**
     * 
     * @param id
     * @throws ServerArchipelException
     */
    @Override
    public void remove(final long id, boolean logNoDataFoundException, boolean executeActions)
            throws ServerArchipelException {
        // The connection is fetched before the try, so a failure there leaves the method directly
        // instead of reaching the handler.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // actionsBeforeRemovePO runs before the delete, so an override still sees the row;
            // both hooks are skipped when executeActions is false.
            if (executeActions) {
                actionsBeforeRemovePO(id);
            }
            // REMOVE has a single parameter, the id.
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, id);
            final int result = stmt.executeUpdate();
            // Zero deleted rows become a NO_DATA_FOUND SQLException, so the after hook runs only
            // when at least one row went. The catch then treats it as loadInfo does: handled when
            // logNoDataFoundException is true, thrown as NoDataFoundException otherwise.
            if (result < 1) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            } else {
                if (executeActions) {
                    actionsAfterRemovePO(id);
                }
            }
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                if (logNoDataFoundException) {
                    ExceptionHandlerServer.handle(sqle);
                    return;
                }
                throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " "
                        + sqle.getErrorCode() + "." , sqle.getMessage());
            }
            ExceptionHandlerServer.handle(sqle);
            return;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        // implemented to be overwriten if is necessary
    }

    protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
        // implemented to be overwriten if is necessary
    }

    /**
     * 
     * @param obj
     * @throws ServerArchipelException
     */
    @Override
    public void store(final T obj) throws ServerArchipelException {
        // Store with both error flags left on handling.
        store(obj, true);
    }

    /**
     * 
     * @param obj
     * @throws ServerArchipelException
     */
    @Override
    public void storeInfo(final T obj) throws ServerArchipelException {
        // Mirrors createInfo with STORE: session user id, prepared statement, subclass binding and
        // execution. It is the bare update, without the cache eviction, timestamp check and hooks
        // that store puts around it.
        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;
        try {
            conn = Transaction.getConnection();
            sysUserID = getSysUserID();
            stmt = getPrepareStatement(conn, obj, false);
            store(stmt, obj, sysUserID);
        } catch (Exception ex) {
            // Both flags are read here from the session variables store set; unique violations are
            // tested first, then NO_DATA_FOUND from the subclass update. Each becomes its own
            // exception only when its flag is false; everything else goes to the handler.
            if (!isLogUniqueConstrainedException()
                    && ex instanceof SQLException
                    && (((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || ((SQLException) ex)
                            .getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)) {
                throw new UniqueConstrainedException(((SQLException) ex).getErrorCode() + "", ex.getMessage());
            } else if (!isLogNoDataFoundException() && ex instanceof SQLException
                    && ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                throw new NoDataFoundException(((SQLException) ex).getErrorCode() + "", ex.getMessage());
            }
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    @Override
    public void store(T obj, boolean logUniqueConstrainedException) throws ServerArchipelException {
        // Not-found errors stay handled.
        store(obj, logUniqueConstrainedException, true);
    }

    /**
     * @param obj
     * @param logUniqueConstrainedException
     * @param logNoDataFoundException
     * @throws ServerArchipelException
     */
    @Override
    public void store(T obj, boolean logUniqueConstrainedException, boolean logNoDataFoundException)
            throws ServerArchipelException {
        try {
            // obj is evicted from the transaction caches before anything else, so later loads in
            // the transaction read the new values instead of the cached ones.
            if (Transaction.isCaching() && obj.isCached()) {
                AppServer.getCurrentTransaction().getCacheManager().removeFromCaches(obj);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        
        // The timestamp check runs only for delegates that define a lock statement, and before the
        // hook, so a RecordChangedException stops the store before any hook or update runs.
        if (LOCK_AND_GET_UPD_INFO != null) {
            checkTimestamp(obj);
        }
        if (!getSession().isConversion()) {
            actionsBeforeStorePO(obj);
        }
        // Flags are set just around storeInfo and restored to true in the finally, even when the
        // update throws.
        setLogUniqueConstrainedException(logUniqueConstrainedException);
        setLogNoDataFoundException(logNoDataFoundException);
        try {
            storeInfo(obj);
        } finally {
            setLogUniqueConstrainedException(true);
            setLogNoDataFoundException(true);
        }
        // The after hook runs only when storeInfo returned normally and the session is not in
        // conversion mode.
        if (!getSession().isConversion()) {
            actionsAfterStorePO(obj);
        }
    }

    /**
     * Implemented per table: receives the prepared STORE statement and the session user id; a
     * unique-violation or NO_DATA_FOUND SQLException thrown from here is mapped by storeInfo
     * according to the session flags.
     */
    public abstract void store(PreparedStatement stmt, T obj, long sysUserID) throws Exception;

    /**
     * Se realizeaza actiunile inainte de store
     */
    protected void actionsBeforeStorePO(T obj) throws ServerArchipelException {
        // implemented to be overwriten if is necessary
    }

    /**
     * Se realizeaza actiunile dupa store
     */
    protected void actionsAfterStorePO(T obj) throws ServerArchipelException {
        // implemented to be overwriten if is necessary
    }

    /**
     * Method Overwritten whenether context is need
     * 
     * @param property
     * @return
     */
    @Override
    public String getDBColumnByProperty(String property) {
        return null;
    }

    protected Object lpadForCode(String fieldName, Object value) {
        // Only a field named "code" or ending in ".code" is padded; the value's text is
        // left-padded with '0' up to getCodeLength(), 10 unless set for the session. Example: 42
        // becomes "0000000042".
        if (!fieldName.endsWith(".code") && !fieldName.equals("code")) {
            return value;
        }
        return ABSUtil.LeftPad(value.toString(), getCodeLength(), '0');
    }

    public Object getBinding(int index, SelectionCriteria sc) {
        Object value = sc.getValue(index);
        // Booleans become "Y"/"N", the same form updateColumn writes for Boolean values.
        if (value instanceof Boolean) {
            boolean bValue = ((Boolean) value).booleanValue();
            value = bValue ? "Y" : "N";
        }
        String fieldName = sc.getField(index);
        // The operator code decides the bound value: 3 to 6 (>, >=, <=, <) pad code fields, 7
        // wraps in % for contains, 8 adds a trailing % for starts-with, 15 a leading % for
        // ends-with, 11 and 12 pass the text through ABSUtil.getUpperValueSpecialCasing before
        // adding %, 16 passes it through without %, and 13 and 14 return "". Every other code, =
        // and <> included, binds the value unchanged. Example: field "code", code 4, value 7 binds
        // "0000000007".
        switch (sc.getRelOperator(index)) {
            case 3:
                return lpadForCode(fieldName, value);
            case 4:
                return lpadForCode(fieldName, value);
            case 5:
                return lpadForCode(fieldName, value);
            case 6:
                return lpadForCode(fieldName, value);
            case 7:
                return "%" + value.toString() + "%";
            case 8:
                return value.toString() + "%";
            case 11:
                return ABSUtil.getUpperValueSpecialCasing(value.toString()) + "%";
            case 12:
                return "%" + ABSUtil.getUpperValueSpecialCasing(value.toString()) + "%";
            case 13:
                return "";
            case 14:
                return "";
            case 15:
                return "%" + value.toString();
            case 16: {
                return ABSUtil.getUpperValueSpecialCasing(value.toString());
            }
            default:
                return value;
        }
    }

    /**
     * Get the relational operator from SelectionCriteria and transform it in a sql structure
     * 
     * @param index
     * @return
     */
    public String getRelationalOperator(int index) {
        // Codes 9 and 10 are the boolean operators of getBooleanOperator, so this map skips them,
        // and anything outside its cases throws IllegalArgumentException. The LIKE codes differ
        // only in the pattern getBinding builds.
        switch (index) {
            case 1:
                return "=";
            case 2:
                return "<>";
            case 3:
                return ">";
            case 4:
                return ">=";
            case 5:
                return "<=";
            case 6:
                return "<";
            case 7:
                return "LIKE";
            case 8:
                return "LIKE";
            case 11:
                return "LIKE";
            case 12:
                return "LIKE";
            case 13:
                return "IS NULL";
            case 14:
                return "IS NOT NULL";
            case 15:
                return "LIKE";
            case 16:
                return "LIKE";
        }
        throw new IllegalArgumentException("Wrong relational operator " + index);
    }

    /**
     * Gets one WHERE statement for remotefetch
     * 
     * @param fieldName
     * @param propertyName
     * @param relOperator
     * @return
     */
    public String getOneWhereClause(String fieldName, String propertyName, int relOperator) {
        // The clause carries a "?" placeholder, so the caller must bind the actual value
        // afterwards.
        return persistenceDelegateHelper.getOneWhereClause(fieldName, propertyName, relOperator, "?", false);
    }

    protected String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value) {
        // Passes the given value text with buildValue false.
        return persistenceDelegateHelper.getOneWhereClause(fieldName, propertyName, relOperator, value, false);
    }

    /**
     * 
     * @param fieldName
     * @param propertyName
     * @param relOperator
     * @param value
     * @return
     */
    protected String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value,
            boolean buildValue) {
        // All three overloads go to PersistenceDelegateHelper; only the value text and buildValue
        // differ.
        return persistenceDelegateHelper.getOneWhereClause(fieldName, propertyName, relOperator, value, buildValue);
    }   

    /**
     * @param sc
     * @return
     */
    @Override
    public String getSQLWhere(SelectionCriteria sc) {
        // The helper gets this delegate together with the criteria to build the WHERE text.
        return persistenceDelegateHelper.getSQLWhere(sc, this);
    }

    public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        // Binding starts at parameter 1, so the criteria's placeholders must come first in the
        // statement.
        doBindVariables(1, stmt, sc);
    }
    
    /**
     * Prelucreaza parametrii pt binding
     *
     * @param startBindingFrom position where to start binding variables 
     * @param stmt
     * @param sc
     * @throws SQLException
     */
    public void doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        // A start above 1 lets callers bind their own leading parameters first; with one such
        // parameter bound at 1, criteria values start at 2.
        persistenceDelegateHelper.doBindVariables(startBindingFrom, stmt, sc);
    }

    /**
     * Binds begin row and end row
     * 
     * @param stmt
     * @param sc
     * @throws SQLException
     */
    public static void doBindRowLoadVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        // Null criteria bind nothing.
        if (sc == null) {
			return;
		}
        if (!isCountSelect(sc)) // the last two parameters are the row bounds
        {
            // Row bounds are bound from the end of the statement: the last parameter gets the
            // begin row and the one before it the end row. Example: with 6 parameters, 6 gets the
            // begin row and 5 the end row, so paged statements must place these two placeholders
            // last, end row first.
            int parameterCount = stmt.getParameterMetaData().getParameterCount();
            stmt.setLong(parameterCount--, sc.getBeginRow());
            stmt.setLong(parameterCount--, sc.getEndRow());
        }
    }

    /**
     * Returns true when no other row of TABLENAME overlaps the interval and false when one does. A
     * row overlaps when its DATEINACTIVE falls inside [startDate, endDate], its DATEACTIVE does,
     * or it starts before and ends after the whole interval. Example: a row active from day 5 to
     * day 15 against day 10 to day 20 overlaps through DATEINACTIVE 15, so the answer is false.
     */
    @Override
    public boolean checkLifeSpan(long id, Date startDate, Date endDate, ArrayList additionalWhereFields,
            ArrayList additionalWhereValues) throws ServerArchipelException {
        // check life span
        boolean found = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            // The row with the checked id is excluded, so an existing record can be checked
            // against the others without matching itself.
            String sqlStatement = "select count(*) from " + TABLENAME + " where " + TABLENAME_ID + " != ? and " +
                "((" + DATEINACTIVE + " >= ? and " + DATEINACTIVE + " <= ?) or (" + DATEACTIVE +
                " >= ? and " + DATEACTIVE + " <= ?)" + "or (" + DATEACTIVE + " <= ? and " + DATEINACTIVE +
                " >= ?))";
            // Each extra field adds " and field = ? ", limiting the check to rows whose field has
            // the given value.
            if (additionalWhereFields != null) {
                int nrFields = additionalWhereFields.size();
                StringBuilder result = new StringBuilder(sqlStatement);
                for (int i = 0; i < nrFields; i++) {
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{" and ", 
                            additionalWhereFields.get(i).toString(), " = ? "});
                }
                sqlStatement = result.toString();
            }
            stmt = con.prepareStatement(sqlStatement);
            // Parameters 1 to 7 follow the text: the id, then the start/end pair three times.
            stmt.setLong(1, id);
            stmt.setDate(2, startDate);
            stmt.setDate(3, endDate);
            stmt.setDate(4, startDate);
            stmt.setDate(5, endDate);
            stmt.setDate(6, startDate);
            stmt.setDate(7, endDate);
            if (additionalWhereValues != null) {
                int nrValues = additionalWhereValues.size();
                // Extra values bind from 8 onward in list order, so additionalWhereValues must
                // line up one to one with additionalWhereFields.
                for (int i = 0; i < nrValues; i++) {
                    stmt.setObject(8 + i, additionalWhereValues.get(i));
                }
            }
            rs = stmt.executeQuery();
            // count(*) returns exactly one row, so the cursor is advanced without testing the
            // result.
            rs.next();
            if (rs.getLong(1) > 0) {
                found = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return !found;
    }

    public static String getParams(int noParams) {
        // Builds a comma-separated placeholder list: 3 gives "?,?,?" and 0 gives "".
        if (noParams == 0) {
			return "";
		}
        StringBuilder result = new StringBuilder("?");
        for (int i = 1; i < noParams; i++) {
            ABSUtil.concatenateStringsToStringBuilder(result, new String[]{",?"});
        }
        return result.toString();
    }

    @Override
    public ArrayList loadRelatedChildren(String sqlStatement, long parentID, String childrenClassName)
            throws ServerArchipelException {
        // sqlStatement's only parameter is parentID, and its columns 2, 3 and 4 must hold the
        // child id, the link's system user id and the link's timestamp; column 1 is not read.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            // Children are created by reflection, so the named class needs an accessible
            // no-argument constructor; each is then filled by this delegate's own loadInfo, which
            // must handle that class.
            Class childrenClass = Class.forName(childrenClassName);

            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, parentID);

            rs = stmtLoadAll.executeQuery();
            ArrayList allChildren = new ArrayList();
            while (rs.next()) {
                T po = (T)childrenClass.newInstance();
                po.setID(rs.getLong(2));
                loadInfo(po);
                // Children get a blank db flag; updateRelatedChildren acts only on 'I' and 'D', so
                // unchanged children loaded here are skipped there.
                if (po instanceof IPOChild) {
                    ((IPOChild)po).setDbFlag(' ');
                }
                // User id and timestamp are set after loadInfo so they describe the link row,
                // replacing whatever loadInfo read.
                po.setSystemUserID(rs.getLong(3));
                po.setTimestamp(rs.getTimestamp(4));
                allChildren.add(po);
            }
            return allChildren;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // Any failure, an unknown class name included, goes to the handler; null rather than
            // an empty list is returned if it returns.
            return null;
        } finally {
            try {
                if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * The CREATE and REMOVE parameters hide this delegate's fields of the same names and carry the
     * link-table statements. A null or empty list returns before a connection is taken.
     */
    @Override
    public void updateRelatedChildren(String CREATE, String REMOVE, long parentID, ArrayList objectList)
            throws ServerArchipelException {
        // if there is no object don't do anything
        if (objectList == null || objectList.size() < 1) {
			return;
		}
        // sort the children before applying the changes
        Collections.sort(objectList, new PDPOChild.ChildComparator());
        
        final Connection con = Transaction.getConnection();
        final long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;
        IPOChild poChild = null;
        try {
            // Both statements are prepared once and rebound for every child.
            stmtCreate = con.prepareStatement(CREATE);
            stmtRemove = con.prepareStatement(REMOVE);

            Iterator it = objectList.iterator();
            while (it.hasNext()) {
                poChild = (IPOChild)it.next();
                PersistentObject po = (PersistentObject)poChild;
                // 'I' inserts a link (parent id, child id, session user, current time) and 'D'
                // deletes it by parent and child id; any other flag leaves the child alone. A
                // failure ends the loop, and children before it have already been written.
                switch (poChild.getDbFlag()) {
                    case 'I':
                        stmtCreate.setLong(1, parentID);
                        stmtCreate.setLong(2, po.getID());
                        stmtCreate.setLong(3, sysUserID);
                        stmtCreate.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                        stmtCreate.executeUpdate();
                        break;
                    case 'D':
                        stmtRemove.setLong(1, parentID);
                        stmtRemove.setLong(2, po.getID());
                        stmtRemove.executeUpdate();
                        break;
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (stmtCreate != null) {
					stmtCreate.close();
				}
                if (stmtRemove != null) {
                    stmtRemove.close();
                }
            } catch (Exception ex) {
                // Close errors are only logged.
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }

    @Override
    public double getSumAmount(String amountColumn, String tableName, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // "WHERE 0 = 0" is always true, so the criteria can be appended with " AND " without
            // treating the first condition specially.
            String sqlStatement = " SELECT SUM ( " + amountColumn + " ) FROM " + tableName + " WHERE 0 = 0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when criteria text was produced; without it the statement
            // has no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
			}
            rs = stmt.executeQuery();
            // SUM over no rows is SQL NULL, which getDouble reads as 0, so no matching rows and a
            // zero total look the same.
            if (rs.next()) {
                return rs.getDouble(1);
            } else {
                return 0D;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0D;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateStatus(String tableName, long id, long newStatusID) throws ServerArchipelException {
        // A status change is an ordinary update of STATUS_ID, with the row found by tableName +
        // "_ID".
        updateColumn(tableName, "STATUS_ID", id, Long.valueOf(newStatusID));
    }
    
    @Override
    public void updateColumn(String tableName, String columnName, long id, Object value) throws ServerArchipelException {
    	// A null value is refused because this overload has no SQL type for setNull; callers pass
    	// the type through the longer overloads instead. The type passed on matters only for null
    	// values, so it is not used here.
    	if(value==null){
    		throw new IllegalArgumentException("Value is null, please use method with sqlType ");
    	}
        updateColumn(tableName, columnName, id, value, 1);
    }
    
    @Override
    public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException {
    	// The key column follows the table name, so table ORDERS is matched on ORDERS_ID.
    	updateColumn(tableName, tableName + "_ID", Long.valueOf(id), columnName, value, sqlType);
    }
    
    @Override
    public void updateColumn(String tableName, String columnWhere, Object valueWhere, String columnToUpdate, Object value, int sqlType) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
            con = Transaction.getConnection();
            // Every update also writes SYSTEMUSER_ID and TIMESTAMP, the pair getPOUpdateInfo
            // reads, so a direct column update changes the values later concurrency checks
            // compare.
            String sqlStatement = "UPDATE " + tableName + " SET " + columnToUpdate + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
            " WHERE " + columnWhere;
            
            // A null key value is matched with "is null" and leaves three parameters; otherwise
            // the key is parameter 4.
            if(valueWhere==null){
            	sqlStatement += " is null ";
            }else{
            	sqlStatement += " = ? ";
            }
            
            stmt = con.prepareStatement(sqlStatement);
            
            // Null values bind with the caller's sqlType; Long, Integer, String, Double, Date and
            // Timestamp bind with their own setters, Boolean becomes "Y"/"N", and any other class
            // throws IllegalArgumentException inside the try, which the handler then receives.
            if(value==null){
            	stmt.setNull(1,sqlType);
            }else if(value instanceof Long){
            	stmt.setLong(1,((Long)value).longValue());
            }else if(value instanceof Integer){
            	stmt.setInt(1,((Integer)value).intValue());
            }else if(value instanceof String){
            	stmt.setString(1,((String)value));
            }else if(value instanceof Double){
            	stmt.setDouble(1,((Double)value).doubleValue());
            }else if(value instanceof Date){
            	stmt.setDate(1,(Date)value);
            }else if(value instanceof Timestamp){
            	stmt.setTimestamp(1,(Timestamp)value);
            }else if(value instanceof Boolean){
            	stmt.setString(1, (((Boolean)value).booleanValue()==true)?"Y":"N");            	
            }else{
                throw new IllegalArgumentException("Wrong value class: " + value + " for column " + columnToUpdate);
            }

            stmt.setLong(2,getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            
            // The key accepts the same classes as the value except Boolean.
            if(valueWhere!=null){
	            if(valueWhere instanceof Long){
	            	stmt.setLong(4,((Long)valueWhere).longValue());
	            }else if(valueWhere instanceof Integer){
	            	stmt.setInt(4,((Integer)valueWhere).intValue());
	            }else if(valueWhere instanceof String){
	            	stmt.setString(4,((String)valueWhere));
	            }else if(valueWhere instanceof Double){
	            	stmt.setDouble(4,((Double)valueWhere).doubleValue());
	            }else if(valueWhere instanceof Date){
	            	stmt.setDate(4,(Date)valueWhere);
	            }else if(valueWhere instanceof Timestamp){
	            	stmt.setTimestamp(4,(Timestamp)valueWhere);
	            }else{
	                throw new IllegalArgumentException("Wrong value Where class: " + valueWhere + " for  column " + columnWhere);
	            }
            }            
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    protected String getEquivalentORStatement(String idColumn, ArrayList possibleValues, boolean useBindVariable) {
        // Builds an OR of equality tests written as subtraction: column ID with [3,5] as literals
        // gives " ( (ID - 3) = 0  or (ID - 5) = 0  ) ". With useBindVariable each value becomes
        // "?" and the caller binds them in list order. Null or empty lists return null.
        String sqlOR = "";
        if (possibleValues == null || possibleValues.size() <= 0) {
			return null;
		}
        boolean firstTime = true;
        StringBuilder result = new StringBuilder(sqlOR);
        for (int i = 0; i < possibleValues.size(); i++) {
            if (firstTime) {
                firstTime = false;
                ABSUtil.concatenateStringsToStringBuilder(result, new String[]{" ( "});
            } else {
                ABSUtil.concatenateStringsToStringBuilder(result, new String[]{" or "});
            }
            ABSUtil.concatenateStringsToStringBuilder(result, new String[]{getSmallSql(idColumn, possibleValues.get(i), useBindVariable)});
            ABSUtil.concatenateStringsToStringBuilder(result, new String[]{" = 0 "});
        }
        ABSUtil.concatenateStringsToStringBuilder(result, new String[]{" ) "});
        sqlOR = result.toString();
        return sqlOR;
    }
    
    protected String getEquivalentINStatement(String idColumn, ArrayList possibleValues, boolean useBindVariable, boolean in) {
        // Builds "column IN (...)", or "column NOT IN (...)" when in is false: column ID with
        // [3,5] gives "ID IN (3 , 5) ". Strings are inserted as they are, so text values must
        // already carry their quotes; persistent objects contribute their id. Null or empty lists
        // return null.
        String sqlOR = "(";
        if (possibleValues == null || possibleValues.size() <= 0) {
			return null;
		}
        boolean firstTime = true;
        StringBuilder result = new StringBuilder(sqlOR);
        for (int i = 0; i < possibleValues.size(); i++) {
            if (firstTime) {
                firstTime = false;
            } else {
                ABSUtil.concatenateStringsToStringBuilder(result, new String[]{" , "});
            }
            if (useBindVariable) {
                ABSUtil.concatenateStringsToStringBuilder(result, new String[]{"?"});
            } else {
                Object possibleValue = possibleValues.get(i);
                if (possibleValue instanceof String) {
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{(String)possibleValue});
                } else if (possibleValue instanceof Long) {
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof Integer) {
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof Character) {
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof Double) {
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof PersistentObject) {
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(((PersistentObject)possibleValue).getID())});
                }
            }
        }
        ABSUtil.concatenateStringsToStringBuilder(result, new String[]{") "});
        sqlOR = result.toString();
        return idColumn + (in ? " IN " : " NOT IN ") + sqlOR;
    }
    
    protected String getEquivalentINStatement(String idColumn, ArrayList possibleValues, boolean useBindVariable) {
    	// Defaults to IN.
    	return getEquivalentINStatement(idColumn,possibleValues,useBindVariable,true);
    }
    
    protected String getSmallSql(String idColumn, Object possibleValue, boolean useBindVariable) {
        // One term "(column - value)", with "? " instead of the value when binding; persistent
        // objects contribute their id, so ID and 3 give "(ID - 3)".
        String sqlOR = "(" + idColumn + " - ";
        if (useBindVariable) {
            sqlOR += "? ";
        } else {
            if (possibleValue instanceof String) {
                sqlOR += (String)possibleValue;
            } else if (possibleValue instanceof Long) {
                sqlOR += possibleValue;
            } else if (possibleValue instanceof Integer) {
                sqlOR += possibleValue;
            } else if (possibleValue instanceof Character) {
                sqlOR += possibleValue;
            } else if (possibleValue instanceof Double) {
                sqlOR += possibleValue;
            } else if (possibleValue instanceof PersistentObject) {
                sqlOR += ((PersistentObject)possibleValue).getID();
            }
        }
        sqlOR += ")";
        return sqlOR;
    }

    protected boolean realValueMatchWantedValue(int relOperator, Object wantedValue, long dbObj) {
        // Boxes the long so the object overload compares it as a Long.
        return realValueMatchWantedValue(relOperator, wantedValue, Long.valueOf(dbObj));
    }

    protected boolean realValueMatchWantedValue(int relOperator, Object wantedValue, Object dbObj) {
        // In-memory counterpart of the SQL operator codes. Codes 13 and 14 only test dbObj for
        // null; for every other code a null database value never matches.
        if (relOperator == 13) {
            if (dbObj == null) {
                return true;
            } else {
                return false;
            }
        } else if (relOperator == 14) {
            if (dbObj != null) {
                return true;
            } else {
                return false;
            }
        }
        if (dbObj == null) {
			return false;
		}
        // Dates and numbers support codes 1 to 6, and each condition lists the case where the
        // comparison fails. Example: code 3 (>) with dbObj 5 and wanted 5 fails because 5 <= 5.
        if (dbObj instanceof Date) {
            Date wantedDate = (Date)wantedValue;
            Date dbDate = (Date)dbObj;
            if ((relOperator == 1 && !dbDate.equals(wantedDate))
                    || (relOperator == 2 && dbDate.equals(wantedDate))
                    || (relOperator == 3 && !dbDate.after(wantedDate))
                    || (relOperator == 4 && dbDate.before(wantedDate))
                    || (relOperator == 6 && !dbDate.before(wantedDate))
                    || (relOperator == 5 && dbDate.after(wantedDate))) {
				return false;
            }
        } else if (dbObj instanceof Integer || dbObj instanceof Long) {
            // Integer and Long mix freely, but wantedValue must be one of them or the cast throws
            // ClassCastException.
            long wantedLong = (wantedValue instanceof Long) ? ((Long)wantedValue).longValue() : ((Integer)wantedValue)
                    .longValue();
            long dbLong = (dbObj instanceof Long) ? ((Long)dbObj).longValue() : ((Integer)dbObj).longValue();
            if ((relOperator == 1 && dbLong != wantedLong)
                    || (relOperator == 2 && dbLong == wantedLong)
                    || (relOperator == 3 && dbLong <= wantedLong)
                    || (relOperator == 4 && dbLong < wantedLong)
                    || (relOperator == 6 && dbLong >= wantedLong)
                    || (relOperator == 5 && dbLong > wantedLong)) {
				return false;
            }
        } else if (dbObj instanceof Double) {
            double wantedDouble = ((Double)wantedValue).doubleValue();
            double dbDouble = ((Double)dbObj).doubleValue();
            if ((relOperator == 1 && dbDouble != wantedDouble)
                    || (relOperator == 2 && dbDouble == wantedDouble)
                    || (relOperator == 3 && dbDouble <= wantedDouble)
                    || (relOperator == 4 && dbDouble < wantedDouble)
                    || (relOperator == 6 && dbDouble >= wantedDouble)
                    || (relOperator == 5 && dbDouble > wantedDouble)) {
				return false;
            }
        } else if (dbObj instanceof String) {
            // Strings and other types honour only = and <>, and any other code reports a match. A
            // Boolean wanted value is compared as "Y" or "N", the form getBinding binds.
            String dbString = (String)dbObj;
            String wantedString = null;
            if (wantedValue instanceof Boolean) {
                wantedString = ((Boolean)wantedValue).booleanValue() ? "Y" : "N";
            } else {
                wantedString = (String)wantedValue;
            }
            if ((relOperator == 1 && !dbString.equals(wantedString))
                    || (relOperator == 2 && dbString.equals(wantedString))) {
				return false;
            }
        } else {
            if ((relOperator == 1 && !dbObj.equals(wantedValue))
                    || (relOperator == 2 && dbObj.equals(wantedValue))) {
				return false;
            }
        }
        return true;
    }

    
	@Override
	public long getUnique(T po) throws ServerArchipelException {
		// No unique-key lookup by default; -1 means none is found.
		return -1;
	}
	
    /**
     * Return the next number for the sequence
     * 
     * @param seqName
     * @return
     * @throws SQLException
     */
    @Override
    public String getSequenceNextNumber(String seqName) throws SQLException {
        // Reads LAST_NUMBER of the named sequence from the user_sequences view as text, without
        // consuming a value as nextval does; an unknown sequence gives "". The name is compared
        // exactly, so it must be given in the case stored in the view.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final Connection conn = Transaction.getConnection();
        String sqlStatement = "";
  
 
        sqlStatement = "select to_char(last_number)" + "from user_sequences " + "where sequence_name = ? ";
        
        try {
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, seqName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                final String s = rs.getString(1);
                return s;
            } else {
                return "";
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * @param columnIDName
     * @param columnIDNameDesc
     * @param tableNameDesc
     * @param languageID
     * @return
     */
    protected static String getCFsDescription(String columnIDName, String columnIDNameDesc, String tableNameDesc,
            long languageID) {
        // A language id above -1 is written into the text; -1 or below leaves a "? " placeholder
        // for the caller to bind. The outer join keeps rows that have no description in that
        // language.
        String bind = "? ";
        if (languageID > -1) {
			bind = "" + languageID;
		}
        return " LEFT OUTER JOIN " + tableNameDesc + " ON (" + columnIDName + " = " + columnIDNameDesc +
                " AND " + tableNameDesc + ".LANGUAGE_ID = " + bind + " ) ";
    }
    
    /**
     * 
     * @param columnIDName
     * @param tableName
     * @param languageID
     * @return
     */
    public static String getCFsDescription(String columnIDName, String tableName, long languageID) {
        // Naming rule: table BRANCH joins BRANCH_DESC on BRANCH_DESC.BRANCH_ID; with column
        // "O.BRANCH_ID" and language 2 this gives " LEFT OUTER JOIN BRANCH_DESC ON (O.BRANCH_ID =
        // BRANCH_DESC.BRANCH_ID AND BRANCH_DESC.LANGUAGE_ID = 2 ) ".
        return getCFsDescription(columnIDName, tableName + "_DESC." + tableName + "_ID", tableName + "_DESC",
                languageID);
    }

    /**
     * Make SQL string for description with parameterization
     * @param columnIDName
     * @param tableName
     * @return
     */
    public static String getCFsDescription(String columnIDName, String tableName) {
        // Passing -1 forces the placeholder, so the language is bound when the statement runs.
        return getCFsDescription(columnIDName, tableName + "_DESC." + tableName + "_ID", tableName + "_DESC", -1);
    }    
    
    public static String getCFsDescriptionSubSelect(String columnIDName, String tableName) {
        // Scalar subquery giving one DESCRIPTION per outer row, with the language as a "?"
        // placeholder the caller binds in its position.
        return "(select DESCRIPTION from " + tableName + "_DESC " + "where " + tableName + "_DESC." + tableName +
                "_ID=" + columnIDName + " and LANGUAGE_ID = ?)";
    }

    /**
     * Get the Description form CFs tables, with &_DESC.LANGUAGE_ID=languageID
     * 
     * @param columnIDName
     *            e.g. BRANCH.ID
     * @param tableName
     *            e.g. BRANCH without _DESC
     * @param languageID
     *            e.g. '1' or with parametrizations '?' or 'lan.ID'
     * @return
     */
    public static String getCFsDescriptionSubSelect(String columnIDName, String tableName, String languageID) {
        // Same subquery with the language condition written from languageID as it stands; a "?"
        // there adds a parameter the caller must bind.
        return "(select DESCRIPTION from " + tableName + "_DESC " + "where " + tableName + "_DESC." + tableName +
                "_ID=" + columnIDName + " and LANGUAGE_ID = " + languageID + ")";
    }

    /**
     * @param columnIDName
     * @param tableName
     * @param languageID
     * @return
     */
    public static String getCFsLongDescriptionSubSelect(String columnIDName, String tableName, String languageID) {
        // Same shape, returning LONGDESCRIPTION instead of DESCRIPTION.
        return "(select " + tableName + "_DESC.LONGDESCRIPTION from " + tableName + "_DESC " + "where " +
                tableName + "_DESC." + tableName + "_ID=" + columnIDName + " and LANGUAGE_ID = " + languageID + ")";
    }

    /**
     * Reads the last writer and timestamp without locking, unlike lockAndGetUpdateInfo, so they
     * can change before the caller acts on them. The key column is tableName + "_ID"; failures, a
     * missing row included, go to the handler and null is returned if it returns.
     */
    public static POUpdateInfo getPOUpdateInfo(String tableName, long id, Locale locale) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
			stmt = conn.prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from " + tableName + " where " +
				tableName + "_ID = ? ");
           
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            rs.next();
            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
        } catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ");
            return null;
        } finally {
            try {
				DbUtils.close(rs, stmt);
            } catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
            }
        }

    }

    /**
     * Same unlocked read with an explicit key column, for tables whose key does not follow the
     * naming rule.
     */
    public static POUpdateInfo getPOUpdateInfo(String tableName, String primaryKey, long id, Locale locale)
            throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
			stmt = conn.prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from " + tableName + " where " +
                    primaryKey + " = ? ");
            
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            rs.next();
            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
        } catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ");
            return null;
        } finally {
            try {
				DbUtils.close(rs, stmt);
            } catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
            }
        }

    }

    @Override
    public POUpdateInfo getPOUpdateInfo(long id) throws ServerArchipelException {
        // The instance form uses this delegate's TABLENAME and refuses to run when it is null or
        // blank.
        if (TABLENAME == null || "".equalsIgnoreCase(TABLENAME.trim())) {
            throw new IllegalArgumentException("TABLENAME was not set in " + this.getClass().getName());
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        POUpdateInfo po = null;
        try {
            conn = Transaction.getConnection();
			stmt = conn.prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from " + TABLENAME + " where " +
                TABLENAME + "_ID = ? ");
            
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            rs.next();
            po = new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));

        } catch (Exception ex) {
            po = null;
			ExceptionHandlerServer.handle(ex, " ");
        } finally {
            try {
				DbUtils.close(rs, stmt);
            } catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
            }
        }
        return po;
    }
    
    /**
	 * Removes all the records from table for which the parameters from the list are passed
	 *
	 * @param tableName
	 * @param columnsWhere
	 * @param valuesWhere
	 * @throws ServerArchipelException
	 */
	@Override
	public void removeRecords(String tableName, ArrayList columnsWhere, ArrayList valuesWhere) throws ServerArchipelException{
		
		// Builds one DELETE whose conditions are joined by AND; null values become "is null" and
		// take no parameter. Example: columns [A,B,C] and values [1,null,"x"] give "DELETE T WHERE
		// A = ?  AND B is null  AND C = ? " with 1 bound at 1 and "x" at 2. Both lists must have
		// the same length and order.
		Connection con = null;
        PreparedStatement stmt = null;
        
        try {
            con = Transaction.getConnection();
            String sqlStatement = "DELETE " + tableName +  " WHERE ";
           
            StringBuilder result = new StringBuilder(sqlStatement);
            for(int i=0;i<columnsWhere.size();i++){
            	if(i>0){
             	   ABSUtil.concatenateStringsToStringBuilder(result, new String[]{" AND "});
            	}
                Object valueWhere = valuesWhere.get(i);
                ABSUtil.concatenateStringsToStringBuilder(result, new String[]{(String)columnsWhere.get(i), (valueWhere == null) ? " is null " : " = ? "});
            }
            sqlStatement = result.toString();
            
            stmt = con.prepareStatement(sqlStatement);
            
            // paramIdx counts only non-null values, keeping parameter numbers aligned with the
            // placeholders written above.
            int paramIdx = 0;
            for(int i=0;i<columnsWhere.size();i++){
            	Object valueWhere = valuesWhere.get(i);
            	if (valueWhere!=null)
            	{
            		paramIdx++;
		            // Where values may be Long, Integer, String or Double; any other class closes
		            // the statement and throws IllegalArgumentException, which the catch passes to
		            // the handler.
		            if(valueWhere instanceof Long){
		            	stmt.setLong(paramIdx,((Long)valueWhere).longValue());
		            }else if(valueWhere instanceof Integer){
		            	stmt.setInt(paramIdx,((Integer)valueWhere).intValue());
		            }else if(valueWhere instanceof String){
		            	stmt.setString(paramIdx,((String)valueWhere));
		            }else if(valueWhere instanceof Double){
		            	stmt.setDouble(paramIdx, ((Double) valueWhere).doubleValue());
		            }else{
		            	DbUtils.close(stmt);
		                throw new IllegalArgumentException("Wrong value Where class: " + valueWhere + " for  column " + (String)columnsWhere.get(i));
		            }
            	}
            }
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
	}

	@Override
	public void removeRecords(String tableName, String columnWhere, Object valueWhere) throws ServerArchipelException{
		// Single-condition form of removeRecords.
		ArrayList<String> columnsWhere = new ArrayList<String>();
		ArrayList<Object> valuesWhere = new ArrayList<Object>();
		columnsWhere.add (columnWhere);
		valuesWhere.add (valueWhere);
		this.removeRecords(tableName, columnsWhere, valuesWhere);
	}
	
	
	@Override
	public void removeRecords(String tableName, String columnWhere, Object valueWhere, String columnWhere2, Object valueWhere2) throws ServerArchipelException{
		// Two-condition form; a row is deleted only when both conditions hold.
		ArrayList<String> columnsWhere = new ArrayList<String>();
		ArrayList<Object> valuesWhere = new ArrayList<Object>();
		columnsWhere.add (columnWhere); valuesWhere.add (valueWhere);
		columnsWhere.add (columnWhere2); valuesWhere.add (valueWhere2);
		this.removeRecords(tableName, columnsWhere, valuesWhere);
	}
	
	
    public static String getSQLLenghtFunction() {
        // SQL function names are returned from one place so statements built elsewhere use the
        // same dialect.
        return "length";
    }


    public static String getSQLSubstringFunction() {
        // Substring function name for the same dialect.
        return "substr";
    }

    /**
     * @param seqName
     * @return
     * @throws ServerArchipelException 
     */
    @Override
    public boolean existsSequence(String seqName) throws ServerArchipelException  {
    	
    	
    	
        // True when user_sequences holds a row with exactly this name; an SQL failure is handled
        // and reported as false.
        final Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
            
        sqlStatement = "select * from user_sequences where sequence_name = ? ";
        
        try {
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, seqName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        }catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        	return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    protected String getMsgShouldBe(int relOp) {
        // Localized wording for comparison codes 1 to 6, taken from this class's bundle in the
        // session locale; any other code gives "?".
        switch (relOp) {
            case 1:
                return getResourceBundle().getString("msgEqual");
            case 2:
                return getResourceBundle().getString("msgNotEqual");
            case 3:
                return getResourceBundle().getString("msgGreaterThan");
            case 4:
                return getResourceBundle().getString("msgGreaterOrEqualThan");
            case 5:
                return getResourceBundle().getString("msgLessOrEqualThan");
            case 6:
                return getResourceBundle().getString("msgLessThan");
            default:
                return "?";
        }
    }
    
    /**
     * 
     * @param sqlStatement
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public Object selectOneColumnGeneric(String sqlStatement) throws ServerArchipelException {
        // Runs on the transaction connection without criteria.
        Connection conn = Transaction.getConnection();
        return selectOneColumnGeneric(conn, sqlStatement, null);
    }

    /**
     * 
     * @param sqlStatement
     * @param sc
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public Object selectOneColumnGeneric(String sqlStatement, SelectionCriteria sc) throws ServerArchipelException {
        // Criteria are appended to the statement text and bound.
        Connection conn = Transaction.getConnection();
        return selectOneColumnGeneric(conn, sqlStatement, sc);
    }

    /**
     * 
     * @param conn
     * @param sqlStatement
     * @return
     * @throws ServerArchipelException
     */
    public Object selectOneColumnGeneric(Connection conn, String sqlStatement) throws ServerArchipelException {
        return selectOneColumnGeneric(conn, sqlStatement, null);
    }

    /**
     * 
     * @param conn
     * @param sqlStatement
     * @param sc
     * @return
     * @throws ServerArchipelException
     */
    public Object selectOneColumnGeneric(Connection conn, String sqlStatement, SelectionCriteria sc)
            throws ServerArchipelException {
        // Returns the first column of the first row, or null when there is no row or anything
        // fails; failures are only logged, so callers cannot tell the two apart.
        Object ret = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlWhere = "";
        try {
            if (sc != null) {
                sqlWhere = getSQLWhereForOneColumnGeneric(sc);
                // The criteria text begins with its own boolean operator, e.g. "  AND ...", so
                // sqlStatement must already end in a WHERE clause these conditions can extend.
                sqlStatement = sqlStatement + (sqlWhere != null ? sqlWhere : "") + " ";
            }
            stmt = conn.prepareStatement(sqlStatement);
            if (sc != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                ret = rs.getObject(1);
            }
        } catch (Exception e) {
            // Errors are only logged here.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return ret;
    }
    
    /**
     * 
     * @param sc
     * @return
     */
    public String getSQLWhereForOneColumnGeneric(SelectionCriteria sc) {
        // Every condition, the first included, is prefixed by its boolean operator and uses an
        // empty alias. Example: boolean codes 9 and 10 give "  AND <c0> OR <c1>", each clause
        // holding a "?" for doBindVariables.
        if (sc == null) {
			return null;
		}
        int noOfConditions = sc.getNoConditions();
        if (noOfConditions == 0) {
			return null;
		}
        String sqlWhere = "  " + getBooleanOperator(sc.getBoolOperator(0)) + " " +
                getOneWhereClause("", sc.getField(0), sc.getRelOperator(0));
        for (int i = 1; i < noOfConditions; i++) {
            sqlWhere = sqlWhere.concat(" " + getBooleanOperator(sc.getBoolOperator(i)) + " " +
                    getOneWhereClause("", sc.getField(i), sc.getRelOperator(i)));
        }
        return sqlWhere;
    }

    /**
     * Reloads object
     * 
     * @param stmt
     * @param obj
     * @return
     * @throws Exception
     */
    public ResultSet reload(PreparedStatement stmt, T obj) throws Exception {
        ResultSet rs = null;
        // For a positive id the statement runs up to two times, 500 ms apart, and the returned
        // result set is already on its first row. After two empty results, or at once for an id of
        // 0 or below, a NO_DATA_FOUND SQLException is thrown, which loadInfo treats as a missing
        // row.
        if (obj.getID() > 0) {
            boolean statusLoad = false;
            for (int i = 0; i < 2 && !statusLoad; i++) {
                Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
                // The FAILED line is written before each attempt, not after an empty result.
                ExceptionHandlerServer.addToLog("Time : " + currentTimestamp + " SQL : " + LOAD
                        + " for id =  " + obj.getID() + " FAILED!!");
                // An interrupt during the pause is swallowed, so the attempt still runs and the
                // thread's interrupt status stays cleared.
                try {
                    Thread.sleep(500); // retry after 500 ms
                } catch (InterruptedException iex) {
                }
                rs = stmt.executeQuery();
                if (rs.next()) {
                    statusLoad = true;
                    ExceptionHandlerServer.addToLog("Time : " + currentTimestamp + " id : " + obj.getID()
                            + " loaded OK after reload nr : " + i);
                }
            }
            if (!statusLoad) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } else {
            ExceptionHandlerServer.addToLog(LOAD + " for id =  " + obj.getID() + " not found!!");
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return rs;
    }
    
    public boolean isVisibleCol(String visibleColumns, int col1) {
        // The list "," alone means every column is visible; otherwise the column must appear
        // between commas. Example: ",1,4," with column 4 gives true and with column 2 false.
        String tmp = "," + String.valueOf(col1) + ",";
        if (!visibleColumns.equals(",") && visibleColumns.indexOf(tmp) < 0) {
			return false;
		}
        return true;
    }
    
    /**
     * reads the whole content of the reader (e.g. a CLOB) and closes it
     * @param body
     * @return
     */
    public static StringBuffer saveReader(Reader body) {
        // Reads line by line and ends every line with "\n", so "\r\n" endings become "\n" and a
        // final newline is added even when the text had none. Read errors are logged and the text
        // read so far is returned; the reader is closed in every case, with close errors ignored.
        if (body == null) {
			return null;
		}
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader b = new BufferedReader(body);
            String line;
            while ((line = b.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            try {
                body.close();
            } catch (Exception e) {
            }
        }
        return sb;
    }
    
    public static String getStrFromReader(Reader body) {
        // A null reader gives null; otherwise the whole text from saveReader, which also closes
        // the reader.
        if (body == null) {
			return null;
		}
        StringBuffer result = saveReader(body);
        if (result == null) {
			return null;
		}
        return result.toString();
    }
    
    /**
     * Updates a column just by adding to that column a value if the where condition is met
     * 
     * @param tableName
     * @param columnWhere
     * @param valueWhere
     * @param columnToUpdate
     * @param value
     * @throws ServerArchipelException
     */    
    @Override
    public void updateByAddingToColumn(String tableName, String columnWhere, Object valueWhere, String columnToUpdate, Object value) 
    																															throws ServerArchipelException
    {
    	// Adds value to the stored column, treating a stored null as 0 through NVL: null plus 5
    	// gives 5, and 3 plus 5 gives 8. Like updateColumn, it also writes the session user and
    	// the current time.
    	if(value == null){
    		throw new IllegalArgumentException("Value is null, please use method with sqlType ");
    	}
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
            con = Transaction.getConnection();
            // The key condition is always "= ?"; the value classes accepted are those of
            // updateColumn except Boolean.
            String sqlStatement = "UPDATE " + tableName + " SET " + columnToUpdate + " = ? + NVL(" + columnToUpdate + ",0), SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
            " WHERE " + columnWhere + " = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            if(value instanceof Long){
            	stmt.setLong(1,((Long)value).longValue());
            }else if(value instanceof Integer){
            	stmt.setInt(1,((Integer)value).intValue());
            }else if(value instanceof String){
            	stmt.setString(1,((String)value));
            }else if(value instanceof Double){
            	stmt.setDouble(1,((Double)value).doubleValue());
            }else if(value instanceof Date){
            	stmt.setDate(1,(Date)value);
            }else if(value instanceof Timestamp){
            	stmt.setTimestamp(1,(Timestamp)value);
            }else{
                throw new IllegalArgumentException("Wrong value class: " + value + " for column " + columnToUpdate);
            }

            stmt.setLong(2,getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            
            if(valueWhere!=null){
	            if(valueWhere instanceof Long){
	            	stmt.setLong(4,((Long)valueWhere).longValue());
	            }else if(valueWhere instanceof Integer){
	            	stmt.setInt(4,((Integer)valueWhere).intValue());
	            }else if(valueWhere instanceof String){
	            	stmt.setString(4,((String)valueWhere));
	            }else if(valueWhere instanceof Double){
	            	stmt.setDouble(4,((Double)valueWhere).doubleValue());
	            }else if(valueWhere instanceof Date){
	            	stmt.setDate(4,(Date)valueWhere);
	            }else if(valueWhere instanceof Timestamp){
	            	stmt.setTimestamp(4,(Timestamp)valueWhere);
	            }else{
	                throw new IllegalArgumentException("Wrong value Where class: " + valueWhere + " for  column " + columnWhere);
	            }
            }            
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }    	
    	
    }


	protected boolean[] getOrdereredColumns(SelectionCriteria sc, int maxCol) {
		// Marks ordered columns after duplicate removal; the sign of an index is dropped, so -3
		// and 3 both mark column 3. The array has maxCol + 1 slots, so index maxCol itself fits.
		ArrayList<Integer> orderedColumns = sc.getOrderedColumns();
		removeDuplicateColumns(orderedColumns);
		boolean[] result = new boolean[maxCol+1];
		for (Iterator<Integer> it = orderedColumns.iterator(); it.hasNext();) {
			int idx = it.next().intValue();
			result[Math.abs(idx)] = true;
		}
		return result;
	}

    /**
     * @return
     */
    protected ABSResourceBundle getResourceBundle() {
        // Messages for this class come from PersistenceDelegateMessages_Res.
        return getResourceBundle(PersistenceDelegate.BUNDLE_NAME);
    }
    
    /**
     * @return
     */
    protected ABSResourceBundle getResourceBundle(String bundleName) {
        // Without a current session the JVM default locale is used.
        return ABSResourceBundle.getBundle(bundleName, getSession() == null ? Locale.getDefault() : getSession().getLocale());
    }
    
    protected Session getSession() {
        // The session is the one AppServer reports for the current call; delegates keep their
        // per-session values in SessionCache instead of fields.
        return AppServer.getCurrentSession();
    }
    
    protected long getSysUserID() {
        // create, store and the column updates stamp this id as the writing user.
        return getSession().getSysUserProfile().getID();
    }

    protected void setSessionVariable(String key, Object value) {
        // Values are passed to SessionCache together with this delegate's runtime class and the
        // key.
        SessionCache.setSessionVariable(getClass(), key, value);
    }

    @SuppressWarnings("unchecked")
    protected <U> U getSessionVariable(String key) {
        // The unchecked cast means a wrong expected type fails only where the result is used.
        return (U) SessionCache.getSessionVariable(getClass(), key);
    }

    @SuppressWarnings("unchecked")
    protected <U> U getSessionVariable(String key, U defaultValue) {
        return (U) SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }
    
    /**
     * Typed lookups with a default; each cast throws ClassCastException when the stored value has
     * another type.
     */
    protected Byte getSessionVariableByteType(String key, Byte defaultValue) {
    	return (Byte)SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Short getSessionVariableShortType(String key, Short defaultValue) {
    	return (Short)SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Integer getSessionVariableIntegerType(String key, Integer defaultValue) {
    	return (Integer)SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Long getSessionVariableLongType(String key, Long defaultValue) {
    	return (Long)SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Float getSessionVariableFloatType(String key, Float defaultValue) {
    	return (Float)SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Double getSessionVariableDoubleType(String key, Double defaultValue) {
    	return (Double)SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Character getSessionVariableCharacterType(String key, Character defaultValue) {
    	return (Character)SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Boolean getSessionVariableBooleanType(String key, Boolean defaultValue) {
    	return (Boolean)SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    // method use to store the exception if Unique constraint are violated. Default is true. 
    protected boolean isLogUniqueConstrainedException() {
        // false makes createInfo and storeInfo throw UniqueConstrainedException instead of
        // handling the violation.
        return getSessionVariableBooleanType("logUniqueConstrainedException", true);
    }

    protected void setLogUniqueConstrainedException(boolean logUniqueConstrainedException) {
        // Set by create and store just around their insert or update and reset to true afterwards.
        setSessionVariable("logUniqueConstrainedException", logUniqueConstrainedException);
    }

    protected void setCodeLength(int codeLength) {
        // Width lpadForCode pads code fields to; the default is 10.
        setSessionVariable("codeLength", codeLength);
    }

    protected int getCodeLength() {
        return getSessionVariableIntegerType("codeLength", 10);
    }

    protected boolean isLogNoDataFoundException() {
        // true means a not-found in storeInfo is handled, false that it is thrown as
        // NoDataFoundException.
        return getSessionVariableBooleanType("logNoDataFoundException", true);
    }

    protected void setLogNoDataFoundException(boolean logNoDataFoundException) {
        setSessionVariable("logNoDataFoundException", logNoDataFoundException);
    }
    
    @Override
    public int[][] getDuplicateColumnsByRowNumOverride() {
        // A session-level override wins over the field; with none set, the field's value, possibly
        // null, is returned.
        int[][] overrideValue = (int[][])getSessionVariable("duplicateColumnsByRowNum", null);
        if (overrideValue != null) {
			return overrideValue;
		}
        return duplicateColumnsByRowNum;
    }
    
    protected void setDuplicateColumnsByRowNumOverride(int[][] overrideValue) {
        // The override stays for the session, not for one call, and changes every visible-column
        // helper that strips duplicates.
        setSessionVariable("duplicateColumnsByRowNum", overrideValue);
    }
    
    @Override
    public Object[][] getAdditionalColumnsByRowNumOverride() {
        // Same precedence for the additional-columns table.
        Object[][] overrideValue = (Object[][])getSessionVariable("additionalColumnsByRowNum", null);
        if (overrideValue != null) {
			return overrideValue;
		}
        return additionalColumnsByRowNum;
    }

    /**
     * Get the boolean operator from SelectionCriteria and transform it in a sql structure
     * 
     * @param index
     * @return
     */
    protected String getBooleanOperator(int index) {
        // Boolean operator codes: 9 is AND and 10 is OR; any other code throws
        // IllegalArgumentException.
        switch (index) {
            case 9:
                return "AND";
            case 10:
                return "OR";
        }
        throw new IllegalArgumentException("Wrong boolean operator " + index);
    }

    /**
     * @param type
     * @return
     */
    public Flag getAutoFlag(int type) {
        Flag flag = null;
        try {
            // The plant id comes from the current business unit; a missing session, business unit
            // or plant passes -1. Errors are only logged and null is returned.
            flag = AppServer.getInstance().getAutoFlag(type,
                    getSession() == null ? -1 : (getSession().getCurrentBusinessUnit() == null ? -1 
                            : getSession().getCurrentBusinessUnit().getPlant() == null ? -1 
                                    : getSession().getCurrentBusinessUnit().getPlant().getID()));
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return flag;
    }

    /**
     * Generic means it load and if the pd/table is not implemented an exception will be thrown</br>
     * Mostly used in relationships</br>
     * Please see <b>genericLoad(T po, Class<T> poClass)</b>
     * 
     * @param po
     * @throws ServerArchipelException
     */
    protected <T extends PersistentObject> void genericLoad(T po) throws ServerArchipelException {
        // The delegate is chosen by the object's runtime class, so a subclass needs its own IPD
        // interface; the overloads taking poClass use that class's delegate instead.
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.load(po);
    }
    
    protected <T extends PersistentObject> void genericLoad(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.load(po);
    }
    
    protected <T extends PersistentObject> void genericLoad(T po, boolean logNoDataFound) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.load(po, logNoDataFound);
    }
    
    protected <T extends PersistentObject> void genericLoad(T po, boolean logNoDataFound, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.load(po, logNoDataFound);
    }

    /**
     * Generic means it create and if the pd/table is not implemented an exception will be thrown</br>
     * Mostly used in relationships</br>
     * Please see <b>genericCreate(T po, Class<T> poClass)</b>
     * 
     * @param po
     * @throws ServerArchipelException
     */
    protected <T extends PersistentObject> long genericCreate(T po) throws ServerArchipelException {
        // Returns the new id from the target delegate's create, with its hooks and constraint
        // violations handled.
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        return pdTable.create(po);
    }
   
    protected <T extends PersistentObject> long genericCreate(T po, boolean logUniqueConstrainedException) throws ServerArchipelException {
        // Passes the constraint flag on to the target delegate.
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        return pdTable.create(po, logUniqueConstrainedException);
    }
    
    protected <T extends PersistentObject> long genericCreate(T po, Class<T> poClass) throws ServerArchipelException {
        // Uses poClass's delegate rather than the one for po's runtime class.
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.create(po);
    }

    /**
     * Generic means it store and if the pd/table is not implemented an exception will be thrown</br>
     * Mostly used in relationships
     * 
     * @param po
     * @throws ServerArchipelException
     */
    protected <T extends PersistentObject> void genericStore(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        // Full store on the target delegate, including cache eviction, timestamp check and hooks.
        pdTable.store(po);
    }

    protected <T extends PersistentObject> void genericStore(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.store(po);
    }
    
    protected <T extends PersistentObject> void genericStoreInfo(T po) throws ServerArchipelException {
        // Bare storeInfo on the target delegate, without the timestamp check and hooks that store
        // adds.
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.storeInfo(po);
    }

    /**
     * Generic means it loadInfo and if the pd/table is not implemented an exception will be thrown</br>
     * Mostly used in relationships
     * 
     * @param po
     * @throws ServerArchipelException
     */
    protected <T extends PersistentObject> void genericLoadInfo(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        // Main row only, no details.
        pdTable.loadInfo(po);
    }
    
    protected <T extends PersistentObject> void genericLoadInfo(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.loadInfo(po);
    }
    
    protected <T extends PersistentObject> void genericLoadInfo(T po, boolean logNoDataFoundException) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        // false throws NoDataFoundException for a missing row.
        pdTable.loadInfo(po, logNoDataFoundException);
    }
    
    protected <T extends PersistentObject> void genericLoadInfo(T po, boolean logNoDataFoundException, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.loadInfo(po, logNoDataFoundException);
    }
    
    /**
     * Generic means it loadDetails and if the pd/table is not implemented an exception will be thrown</br>
     * Mostly used in relationships</br>
     * Please see <b> genericLoadDetails(T po, Class<T> poClass)</b>
     * 
     * @param po
     * @throws ServerArchipelException
     */
    protected <T extends PersistentObject> void genericLoadDetails(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        // Details only, without the main row.
        pdTable.loadDetails(po);
    }
    
    protected <T extends PersistentObject> void genericLoadDetails(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.loadDetails(po);
    }

    /**
     * Generic means it remove and if the pd/table is not implemented an exception will be thrown</br>
     * Mostly used in relationships
     * 
     * @param id
     * @throws ServerArchipelException
     */
    protected <T extends PersistentObject> void genericRemove(long id, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        // Removes by id with the target delegate's hooks and a missing row handled.
        pdTable.remove(id);
    }

    /**
     * @return  the objects selected by sc, loaded by the PD of poClass
     */
    protected <T extends PersistentObject> ArrayList<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        // Selection and loading are done by the target delegate's getCollection.
        return pdTable.getCollection(sc);
    }

    /**
     * @see getGenericTableFields(String alias, Class<T> poClass)
     * @param poClass
     * @return access to table fields for poClass, according to AppServer naming rules 
     * 
     * please see <b>getGenericTableFields(String alias, Class<T> poClass)</b>
     */
    protected <T extends PersistentObject> String getGenericTableFields(Class<T> poClass) {
        // No alias, all fields.
        return getGenericTableFields(null, poClass);
    }
    
    /**
     * access to table fields for poClass, according to AppServer naming rules 
     * 
     * alias could be sent as null.
     * @return
     */
    protected <T extends PersistentObject> String getGenericTableFields(String alias, Class<T> poClass) {
        return getGenericTableFields(alias, true, poClass);
    }
    
    /**
     * @see getGenericTableFields(String alias, boolean all, Class<T> poClass)
     * @param poClass
     * @return getGenericTableFields(null, notAll, poClass)
     * 
     * please see <b>getGenericTableFields(String alias, boolean all, Class<T> poClass)</b>
     */
    protected <T extends PersistentObject> String getGenericTableFields(boolean notAll, Class<T> poClass) {
        // The value given as notAll reaches getTableFields as its all argument, so true requests
        // every field and false leaves out the not-loaded ones.
        return getGenericTableFields(null, notAll, poClass);
    }
    
    /**
     * access to table fields for poClass, according to AppServer naming rules 
     * 
     * alias could be sent as null.
     * @return
     */
    protected <T extends PersistentObject> String getGenericTableFields(String alias, boolean notAll, Class<T> poClass) {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        // Built from the target delegate's TABLE_FIELDS, so alias prefixing and not-loaded removal
        // follow getTableFields.
        return pdTable.getTableFields(alias, notAll);
    }
    
    /**
     * add fields of po to rs starting from idx</br>
     * please see </a><b> genericReadDataIntoObject(ResultSet rs, T po, int idx, Class<T> poClass) </b></a>
     * or </a><b> genericReadDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll, Class<T> poClass)</b></a>
     * 
     * @param rs
     * @param po
     * @param idx
     * @throws SQLException
     */
    protected <T extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, T po, int idx) throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        // Returns whatever index the target delegate's readDataIntoObject returns; the base
        // default returns 0.
        return pdTable.readDataIntoObject(rs, po, idx);
    }

    /**
     * 
     * @param rs
     * @param po
     * @param idx
     * @param loadAll
     * @throws SQLException
     */
    protected <T extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll) throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        // Same dispatch for the loadAll variant.
        return pdTable.readDataIntoObject(rs, po, idx, loadAll);
    }
    
    protected <T extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, T po, int idx, Class<T> poClass) throws SQLException {
        // Uses poClass's delegate instead of the runtime class's.
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.readDataIntoObject(rs, po, idx);
    }

    protected <T extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll, Class<T> poClass) throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.readDataIntoObject(rs, po, idx, loadAll);
    }

    /**
     * 
     * @param po
     */
    protected <T extends PersistentObject & IPOChild> void genericRemoveChild(T po) throws ServerArchipelException {
        // The registered delegate is cast to IPDPOChild, so it must implement that interface or a
        // ClassCastException follows.
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.remove(po);
    }

    /**
     * 
     * @param parentId
     * @param poClass
     * @return
     * @throws ServerArchipelException
     */
    @SuppressWarnings("unchecked")
    protected <T extends PersistentObject & IPOChild> ArrayList<T> genericLoadAll(long parentId, Class<T> poClass) 
    																			throws ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        // Loads every child of parentId through the child delegate's loadAll.
        return pdTable.loadAll(parentId);
    }

    /**
     * 
     * @param parentID
     * @param objectList
     * @throws ServerArchipelException
     */
    @SuppressWarnings("unchecked")
    protected <T extends PersistentObject & IPOChild> void genericStoreAll(long parentID, ArrayList<T> objectList) throws ServerArchipelException {
        if (objectList == null || objectList.isEmpty()) {
			return;
		}
        // The first element's class picks the delegate, so every element must be one that delegate
        // can store; empty lists return before any lookup.
        Class<T> poClass = (Class<T>) objectList.get(0).getClass();
        IPDPOChild<T> pdTable = (IPDPOChild<T>)getPersistenceDelegateByPO(poClass);
        pdTable.storeAll(parentID, objectList);
    }

    /**
     * 
     * @param parentID
     * @param arrayList
     * @param poClass
     * @throws ServerArchipelException
     */
    @SuppressWarnings("unchecked")
    protected <T extends PersistentObject & IPOChild> void genericStoreAll(long parentID, ArrayList<T> arrayList, Class poClass) 
    																		throws ServerArchipelException {
        if (arrayList == null || arrayList.isEmpty()) {
			return;
		}
        // Uses the given class even when the elements are of subclasses.
        IPDPOChild<T> pdTable = (IPDPOChild<T>)getPersistenceDelegateByPO(poClass);
        pdTable.storeAll(parentID, arrayList);
    }
        
    /**
     * 
     * @param parentId
     * @param objectList
     * @param onlyInfo
     * @throws ServerArchipelException
     */
    @SuppressWarnings("unchecked")
    protected <T extends PersistentObject & IPOChild> void genericStoreAll(
            long parentId, ArrayList<T> objectList, boolean onlyInfo) throws ServerArchipelException {
        if (objectList == null || objectList.isEmpty()) {
			return;
		}
        Class<T> poClass = (Class<T>) objectList.get(0).getClass();
        IPDPOChild<T> pdTable = (IPDPOChild<T>)getPersistenceDelegateByPO(poClass);
        // onlyInfo is passed through to the child delegate's storeAll.
        pdTable.storeAll(parentId, objectList, onlyInfo);
    }
    
    /**
     * 
     * @param parentId
     * @param poClass
     * @throws ServerArchipelException
     */
    @SuppressWarnings("unchecked")
    protected <T extends PersistentObject & IPOChild> void genericRemoveAll(long parentId, Class<T> poClass) 
    																				throws ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        // Removes every child of parentId through the child delegate.
        pdTable.removeAll(parentId);
    }

    /**
     * 
     * @param parentId
     * @param throwNoDataFound
     * @param poClass
     * @throws ServerArchipelException
     */
    @SuppressWarnings("unchecked")
    protected <T extends PersistentObject & IPOChild> void genericRemoveAll(long parentId, boolean throwNoDataFound, Class<T> poClass) 
																					throws ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        // throwNoDataFound is passed through to the child delegate's removeAll.
        pdTable.removeAll(parentId, throwNoDataFound);
    }

    /**
     * Returns the corresponding PD for iPersistenceDelegateClass
     * 
     * @param <T>					the astract class bounded by concrete classes
     * @param iPersistenceDelegateClass  			interface for corresponding concrete class that has to be found
     * @return		the bean registered for this interface
     */
    @SuppressWarnings("unchecked")
    protected <T extends IPersistenceDelegate<?>> T getPD(Class<T> iPersistenceDelegateClass) {
        // Returns the bean Main registers for the interface.
        return Main.getBean(iPersistenceDelegateClass);
    }
    
    /**
     * Returns the corresponding PD for poClass
     * 
     * @param <T>					the astract class bounded by concrete classes
     * @param poClass		class of the persistent object
     * @return		the bean registered for the IPD interface of this class
     */
    @SuppressWarnings("unchecked")
    public static <T extends PersistentObject> IPersistenceDelegate<T> getPersistenceDelegateByPO(Class<T> poClass) {
        // Combines the naming rule of getIPDClassForPO with Main.getBean.
        return (IPersistenceDelegate<T>) Main.getBean(getIPDClassForPO(poClass));
    }
    
    /**
     * Finds the IPD interface of poClass: same package with ".bl." replaced by ".dal.", name prefixed by "IPD";
     * resident and private person clients use IPDClient
     * 
     * @param poClass
     * @return
     */
    private static <T extends PersistentObject> Class<?> getIPDClassForPO(Class<T> poClass) {
        // The two client subclasses share IPDClient instead of following the naming rule.
        if (poClass.equals(ClientResident.class) || poClass.equals(ClientPrivatePerson.class)) {
            return IPDClient.class;
        }
        // ".bl." becomes ".dal." and the simple name gets the "IPD" prefix. For example,
        // obvatia.bl.garment.Flag maps to obvatia.dal.garment.IPDFlag.
        String packageName = poClass.getPackage().getName().replace(".bl.", ".dal.");
        String className = "IPD" + poClass.getSimpleName();
        try {
            // A class directly in package obvatia.bl has no ".bl." in its package name, so the
            // lookup stays in that package. A missing interface throws RuntimeException wrapping
            // ClassNotFoundException, which reaches callers of the generic helpers unchecked.
            return Class.forName(packageName + "." + className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public <U> ArrayList<U> dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException{
        // The default gives null; delegates that support dynamic collections override it.
        return null;
    }

}
