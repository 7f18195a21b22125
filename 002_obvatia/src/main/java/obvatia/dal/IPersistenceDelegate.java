/*
 * Defines the contract each persistence delegate fulfils for one PersistentObject type T. It
 * covers creating, loading, storing and removing rows, many of these overloaded with a withInfo
 * flag. It also covers helpers that build column lists and fill objects from a ResultSet, check
 * locks and timestamps, and run table-level updates, deletes, sums and sequence reads. Most
 * methods declare ServerArchipelException; the two readDataIntoObject overloads and
 * getSequenceNextNumber declare SQLException, and the column-list builders and getSQLWhere declare
 * none.
 */
package obvatia.dal;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * General interface implemented by persistent object delegates.
 */
public interface IPersistenceDelegate<T extends PersistentObject> {

    /**
     * The one-argument form leaves the table to the implementation; the other names the info table
     * explicitly, matching the two checkTimestamp overloads.
     */
    public POUpdateInfo lockAndGetUpdateInfo(T t) throws ServerArchipelException;

    public POUpdateInfo lockAndGetUpdateInfo(T t, String tableInfoName) throws ServerArchipelException;

    public POUpdateInfo getPOUpdateInfo(long id) throws ServerArchipelException  ;

    public ArrayList<T> getCollection(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * U is chosen at the call site and is not tied to T, so the element type of the returned list
     * is whatever the caller's assignment expects.
     */
    public <U> ArrayList<U> dynamicGetCollection(SelectionCriteria criteria) throws ServerArchipelException ;

    public long create(T t) throws ServerArchipelException;

    public long create(T t, boolean withInfo) throws ServerArchipelException;

    /**
     * Same parameter types as create(T, boolean) in reverse order: the boolean's position alone
     * picks between the withDetails and withInfo variants, so swapped arguments still compile and
     * call the other overload.
     */
    public long create(boolean withDetails, T object) throws ServerArchipelException;

    public long createInfo(T t) throws ServerArchipelException;

    public String getTableFields() ;

    public int getTableFieldsCount() ;

    public String getTableFields(String tableAlias) ;

    public String getTableFields(String tableAlias, boolean withInfo) ;

    public String getTableFields(boolean withInfo) ;

    /**
     * Takes the ResultSet position to read from as firstFieldIndex and returns an int; JDBC errors
     * reach the caller as SQLException.
     */
    public int readDataIntoObject(ResultSet rset, T t, int firstFieldIndex) throws SQLException ;

    public int readDataIntoObject(ResultSet rset, T t, int firstFieldIndex, boolean withInfo) throws SQLException ;

    public void load(T t) throws ServerArchipelException ;

    public void load(T t, boolean withInfo) throws ServerArchipelException;
    
    public void loadInfo(T t) throws ServerArchipelException ;

    public void loadInfo(T t, boolean withInfo) throws ServerArchipelException;
    
    public void loadDetails(T t) throws ServerArchipelException ;

    public void remove(long id) throws ServerArchipelException;

    /**
     * The flag is named logicalRemove here and forceLogicalRemove in the three-argument form.
     */
    public void remove(long id, boolean logicalRemove) throws ServerArchipelException;

    public void remove(long id, boolean forceLogicalRemove, boolean withInfo) throws ServerArchipelException;

    public void store(T t) throws ServerArchipelException;

    public void store(T t, boolean withInfo) throws ServerArchipelException;
    
    public void store(T t, boolean withInfo, boolean force) throws ServerArchipelException ;

    public void storeInfo(T t) throws ServerArchipelException;

    /**
     * ids and lifeSpanSelCriterias are raw ArrayLists, so their element types are not checked by
     * the compiler.
     */
    public boolean checkLifeSpan(long id, Date baseDate, Date swapDate, ArrayList ids, ArrayList lifeSpanSelCriterias) throws ServerArchipelException ;
    
    public void checkTimestamp(T t) throws ServerArchipelException;

    public void checkTimestamp(T t, String tableInfoName) throws ServerArchipelException ;
    
    public ArrayList loadRelatedChildren(String tableName, long indexID, String indexIDName) throws ServerArchipelException ;

    public void updateRelatedChildren(String tableName, String index_id, long id, ArrayList relatedChildren) throws ServerArchipelException ;

    public double getSumAmount(String tableName, String columnName, SelectionCriteria criteria) throws ServerArchipelException ;

    public long getSequenceNextVal(String sequenceName) throws ServerArchipelException ;
    
    public void updateStatus(String tableName, long oID, long status) throws ServerArchipelException;

    /**
     * Two key styles exist: a long id with no key column named, or an Object id with an explicit
     * keyColumnName; the returnType variants add an int argument.
     */
    public void updateColumn(String tableName, String columnName, long id, Object value) throws ServerArchipelException ;

    public void updateByAddingToColumn(String tableName, String columnName, Object id, String keyColumnName, Object value) throws ServerArchipelException ;

    public void updateColumn(String tableName, String columnName, long id, Object value, int returnType) throws ServerArchipelException ;

    public void updateColumn(String tableName, String columnName, Object id, String keyColumnName, Object value, int returnType) throws ServerArchipelException ;

    public long getUnique(T t) throws ServerArchipelException;

    /**
     * Unlike getSequenceNextVal, returns a String and declares SQLException rather than
     * ServerArchipelException.
     */
    public String getSequenceNextNumber(String sequenceName) throws SQLException ;

    public void removeRecords(String tableName, String keyColumName, Object key) throws ServerArchipelException ;

    public void removeRecords(String tableName, String column_1, Object key_1, String column_2, Object key_2) throws ServerArchipelException ;

    /**
     * names and keys are passed as two raw lists instead of the one- or two-column pairs of the
     * overloads above.
     */
    public void removeRecords(String tableName, ArrayList names, ArrayList keys) throws ServerArchipelException ;

    public boolean existsSequence(String sequenceName) throws ServerArchipelException ;
    
    /**
     * Returns Object, so callers cast the single selected value themselves.
     */
    public Object selectOneColumnGeneric(String select) throws ServerArchipelException ;

    public Object selectOneColumnGeneric(String select, SelectionCriteria criteria) throws ServerArchipelException ;
    
    public String getSQLWhere(SelectionCriteria selectionCriterias);
}
