/*
 * Persists sorting methods and their device links through plain JDBC on the connection held by
 * Transaction, under the generic create/store/load flow of PersistenceDelegate. The constructor
 * hands the base class its insert, update, delete, single-row and lock statements, and the base
 * class then calls create, store or loadInfo with a prepared statement. getCollection runs its own
 * join with the sorting scheme table to list methods with scheme code and description. After a
 * create or store, the device link rows are rewritten by deleting them all and inserting the
 * current list, and loadDetails reads them back with the full scheme.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.LTXSortingDevice;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.bl.pwb.LTXSortingMethodDevice;
import obvatia.bl.pwb.LTXSortingScheme;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
final public class PDLTXSortingMethod extends PersistenceDelegate <LTXSortingMethod> implements IPDLTXSortingMethod {

    /**
     * Fills the inherited statement fields once, so every statement the base class prepares for
     * this type comes from the SQL builders below.
     */
    public PDLTXSortingMethod() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Builds the joined select, appends the criteria with AND because the base query already ends
     * in the join condition, then maps each row by column position. The nine reads must follow the
     * column order of getSQLSelectAll. Any failure goes to ExceptionHandlerServer.handle, and the
     * close in finally runs either way.
     */
    @Override
    public ArrayList <LTXSortingMethod> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList <LTXSortingMethod> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
        
            String sqlWhere = getSQLWhere(sc);
        
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            
            stmt = con.prepareStatement(sqlStatement);
            
            // Variables are bound only when criteria produced a WHERE part, so the placeholder
            // count matches the statement.
            if (sqlWhere != null) 
                doBindVariables(stmt, sc);
            
        
            rs = stmt.executeQuery();
        
            // The fetch size is used only as the starting capacity; the list still grows with each
            // row.
            al = new ArrayList<LTXSortingMethod> (rs.getFetchSize());
            while ( rs.next() ) {
                int index = 1;
                LTXSortingMethod ltxsortingmethod = new LTXSortingMethod(rs.getLong(index++) );
                ltxsortingmethod.setCode(rs.getString(index++));
                ltxsortingmethod.setDescription(rs.getString(index++));
                ltxsortingmethod.setSortType(rs.getInt(index++));
                // Only the scheme ID is known from the method row; the scheme's code and
                // description are set from columns 8 and 9 on the new scheme object.
                ltxsortingmethod.setLtxSortingScheme(new LTXSortingScheme(rs.getLong(index++)));
                ltxsortingmethod.setSystemUserID(rs.getLong(index++));
                ltxsortingmethod.setTimestamp(rs.getTimestamp(index++));
                ltxsortingmethod.getLtxSortingScheme().setCode(rs.getString(index++));
                ltxsortingmethod.getLtxSortingScheme().setDescription(rs.getString(index++));

                al.add(ltxsortingmethod);
            }
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Expects the single-row select, whose only placeholder is the method ID. A missing row raises
     * an SQLException carrying NO_DATA_FOUND instead of leaving the object half filled. The scheme
     * gets only its ID here; loadDetails loads the rest.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, LTXSortingMethod po) throws Exception {
    
        int index = 1;
    
        LTXSortingMethod ltxsortingmethod = po;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, ltxsortingmethod.getID());

            rs = stmt.executeQuery();
            if ( !rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            
            // Reading resumes at column 2 because column 1 is the ID that was just bound and is
            // already on the object.
            index = 2;
            
            ltxsortingmethod.setCode(rs.getString(index++));
            ltxsortingmethod.setDescription(rs.getString(index++));
            ltxsortingmethod.setSortType(rs.getInt(index++));
            ltxsortingmethod.setLtxSortingScheme(new LTXSortingScheme(rs.getLong(index++)));
            ltxsortingmethod.setSystemUserID(rs.getLong(index++));
            ltxsortingmethod.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads the devices of the sorting method and its sorting scheme
     */
    @Override
    public void loadDetails(LTXSortingMethod po) throws ServerArchipelException {
        LTXSortingMethod ltxsortingmethod = po;
        
        // Replaces the device list with the rows read now, then loads the full scheme record using
        // the scheme ID set by loadInfo.
        ltxsortingmethod.setAllLTXSortingMethodDevice(loadAllSortingMethodDevice (ltxsortingmethod.getID() ));
        genericLoadInfo(ltxsortingmethod.getLtxSortingScheme());
    }

    /**
     * Shares one binding sequence between insert and update. On create a new ID from the table
     * counter takes parameter 1, so code through timestamp fill 2 to 7; on store they fill 1 to 6
     * and the ID goes to 7 for the WHERE clause. Either way seven parameters are bound. Returns
     * the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)  throws Exception {
        long id = 0;
        int index = 1;
        
        LTXSortingMethod ltxsortingmethod = (LTXSortingMethod) po;
        if (createOperation) {
            try {
                id=getTableNextID(Transaction.getConnection(), "LTXSORTINGMETHOD");
            } catch (Exception ex) {
                // Any failure of the ID lookup becomes a generic SQLException with the localised
                // message, so the cause is not passed on.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
        
            ltxsortingmethod.setID(id);
            stmt.setLong(index++, ltxsortingmethod.getID());
        }
        
        stmt.setString(index++, ltxsortingmethod.getCode());
        stmt.setString(index++, ltxsortingmethod.getDescription());
        stmt.setInt(index++, ltxsortingmethod.getSortType());
        stmt.setLong(index++, ltxsortingmethod.getLtxSortingScheme().getID());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the server's current time, not the value on the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    
        if (!createOperation) 
            stmt.setLong(index++, po.getID());
       
        int rows = stmt.executeUpdate();
    
        // An update that touched no row means the method no longer exists, reported like a failed
        // load.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, LTXSortingMethod po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, LTXSortingMethod po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Column order here fixes the read order in getCollection; the trailing join condition is why
     * extra criteria are added with AND.
     */
    private static String getSQLSelectAll() {
        return " select M.LTXSORTINGMETHOD_ID, M.CODE, M.DESCRIPTION, M.SORTTYPE, M.LTXSORTINGSCHEME_ID, M.SYSTEMUSER_ID, M.TIMESTAMP, S.CODE, S.DESCRIPTION from LTXSORTINGMETHOD m, ltxsortingscheme s "
                +" where m.ltxsortingscheme_id=s.ltxsortingscheme_id";
                
    }
    
    private static String getSQLSelectOneRecord() {
        return " select LTXSORTINGMETHOD_ID, CODE, DESCRIPTION, SORTTYPE, LTXSORTINGSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP " +" from LTXSORTINGMETHOD "+" where LTXSORTINGMETHOD_ID = ? ";
    }
    
    private static String getSQLInsert() {
        // getParams(7) supplies the value list for the seven listed columns, in the order
        // createOrStore binds them.
        return new StringBuilder(" insert into LTXSORTINGMETHOD ").append(" (LTXSORTINGMETHOD_ID, CODE, DESCRIPTION, SORTTYPE, LTXSORTINGSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP ) ").append(" values ( ").append(getParams(7)).append(" )").toString();
    }
    
    private static String getSQLUpdate() {
        return " update LTXSORTINGMETHOD "+" set  CODE = ?, DESCRIPTION = ?, SORTTYPE = ?, LTXSORTINGSCHEME_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+" where LTXSORTINGMETHOD_ID = ? ";
    }
    
    private static String getSQLDelete() {
        return " delete from LTXSORTINGMETHOD where LTXSORTINGMETHOD_ID = ? ";
    }
    
    private static String getLockAndGetUpdateInfo() {
        // Locks the row with FOR UPDATE and returns its user and timestamp, the fields written on
        // every store.
        return " select SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGMETHOD where LTXSORTINGMETHOD_ID = ? for update ";
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("SORTTYPE"))
            return "M.SORTTYPE";
        
        throw new IllegalArgumentException("Wrong column property " + property);
    }

    
     /**
     * Loads the devices of a sorting method
     */
    public ArrayList loadAllSortingMethodDevice(long sortingMethodID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            stmtLoadAll = con.prepareStatement("SELECT SMD.LTXSORTINGMETHOD_ID, SMD.LTXSORTINGDEVICE_ID, SD.CODE, SD.DESCRIPTION, SMD.SYSTEMUSER_ID, "
            +"SMD.TIMESTAMP "
            +" FROM LTXSORTINGMETHODDEVICE SMD, LTXSORTINGDEVICE SD "
            +" WHERE SD.LTXSORTINGDEVICE_ID = SMD.LTXSORTINGDEVICE_ID "
            +"		AND SMD.LTXSORTINGMETHOD_ID = ? "
            +"	ORDER BY SD.CODE");
            stmtLoadAll.setLong(1, sortingMethodID);
            stmtLoadAll.execute();
            rs = stmtLoadAll.getResultSet(); 
            ArrayList all = new ArrayList();
            while (rs.next()) {
                // Each link object is built from column 1, the method ID, since the link table's
                // own ID is not selected.
                LTXSortingMethodDevice smd = new LTXSortingMethodDevice(rs.getLong(1));
                smd.setLtxSortingDevice(new LTXSortingDevice(rs.getLong(2)));
                smd.getLtxSortingDevice().setCode(rs.getString(3));
                smd.getLtxSortingDevice().setDescription(rs.getString(4));
                smd.setSystemUserID(rs.getLong(5));
                smd.setTimestamp(rs.getTimestamp(6));
                all.add(smd);
            }
           return all;
        }
        catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } 
        finally {
            try {
                if (stmtLoadAll!=null) stmtLoadAll.close();
                if (rs!=null) rs.close();
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handleWithLogOnly(sqle, "");
            }
        }
    }

    /**
     * Replaces the stored devices of a sorting method with the given ones
     */
    private void storeAllSortingMethodDevice(long sortingMethodID, ArrayList allSortingMethodDevice) throws ServerArchipelException{
 
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;
        try {
            // First delete the existing rows
            stmtRemove = con.prepareStatement("DELETE FROM LTXSORTINGMETHODDEVICE "
                         +" WHERE LTXSORTINGMETHOD_ID = ? ");
            stmtRemove.setLong(1, sortingMethodID);
            stmtRemove.execute();
            
            if (allSortingMethodDevice!=null && allSortingMethodDevice.size()>=1) {
                stmtCreate = con.prepareStatement("INSERT INTO LTXSORTINGMETHODDEVICE "
                    +" ( LTXSORTINGMETHODDEVICE_ID, LTXSORTINGMETHOD_ID, "
                    +"LTXSORTINGDEVICE_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    +" VALUES (?,?,?,?, ?) ");
                Iterator it = allSortingMethodDevice.iterator();
                while (it.hasNext()) {
                    LTXSortingMethodDevice smd = (LTXSortingMethodDevice)it.next();
                    // Null entries are skipped, so a list of three with one null writes two rows.
                    if (smd==null) continue;// to skip possible empty rows
                    long id=0;
                    try {
                        id=getTableNextID(Transaction.getConnection(), "LTXSORTINGMETHODDEVICE");
                    } catch (Exception ex) {
                        // Both statements are closed before the ID failure is raised, and the
                        // finally block closes them again.
                        stmtCreate.close();
                        stmtRemove.close();
                        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
                    }
                    stmtCreate.setLong(1, id);
                    stmtCreate.setLong(2, sortingMethodID);
                    stmtCreate.setLong(3, smd.getLtxSortingDevice().getID());
                    stmtCreate.setLong(4, sysUserID);
                    stmtCreate.setTimestamp(5, sysDate);
                    stmtCreate.execute();
                }
            }
        }
        catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        }
        finally {
            try {
                if (stmtCreate!=null) stmtCreate.close();
                if (stmtRemove!=null) stmtRemove.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }


    @Override
    protected void actionsAfterCreatePO(LTXSortingMethod po) throws ServerArchipelException{
        LTXSortingMethod ltxsortingmethod = po;
        storeAllSortingMethodDevice(ltxsortingmethod.getID(),ltxsortingmethod.getAllLTXSortingMethodDevice() );
    }

    @Override
    protected void actionsAfterStorePO(LTXSortingMethod po) throws ServerArchipelException {
        // Store reuses the create step, so every update also replaces the full device list.
        actionsAfterCreatePO(po);
    }
}
