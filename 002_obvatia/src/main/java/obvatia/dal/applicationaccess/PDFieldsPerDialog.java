/*
 * Maps rows of the FIELDSPERDIALOG table to FieldsPerDialog objects and back. Each row pairs a
 * dialog with a field name and a timestamp under a FIELDSPERDIALOG_ID. Besides the create, store,
 * remove and load statements, the constructor also fills the inherited lock statement, which
 * selects the row FOR UPDATE. On create, createOrStore draws a new key from getTableNextID, sets
 * it on the object and returns it. getCollection aliases the table as fpd, and
 * getDBColumnByProperty names its one known criteria column under that alias.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FieldsPerDialog;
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

@Repository
public final class PDFieldsPerDialog extends PersistenceDelegate<FieldsPerDialog> implements IPDFieldsPerDialog {

	public PDFieldsPerDialog(){
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		// The lock statement's one placeholder is the row ID; it returns SYSTEMUSER_ID and
		// TIMESTAMP and holds the row lock until the transaction ends.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String sqlWhere = null;
        ArrayList al = null;    
        try {
            // getSQLSelectAll ends in where 0=0, so any clause from getSQLWhere is joined with a
            // plain AND and bound only when present.
            sqlStatement = getSQLSelectAll();
            sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere != null)
                doBindVariables(stmt,sc);
            rs = stmt.executeQuery();
            long id;
            int index;
            FieldsPerDialog fpd;
            al = new ArrayList(rs.getFetchSize());
            while ( rs.next() ) {
                // index=1 reads the ID from column 1, and each ++index advances before reading,
                // giving columns 2, 3 and 4 for the dialog, field and timestamp.
                id = rs.getLong(index=1);
                fpd = new FieldsPerDialog(id);
                fpd.setDlg(new Dialogs(rs.getLong(++index)));
                fpd.setField(rs.getString(++index));
                fpd.setTimestamp(rs.getTimestamp(++index));
                al.add(fpd);
            }
        }
        catch(Exception e) {
            // If the handler returns instead of throwing, al comes back as built so far, or null
            // if the failure came before it was created.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {DbUtils.close(rs,stmt);}
            catch(Exception e) {ExceptionHandlerServer.handle(e);}
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, FieldsPerDialog po) throws Exception {
    	int index = 1;
        FieldsPerDialog fpd = po;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, fpd.getID());
            rs = stmt.executeQuery();
            if(rs.next()) {
                // Column 1 repeats the ID already on the object, so reading starts at column 2. A
                // missing row becomes an SQLException with the NO_DATA_FOUND code.
                index = 2;
                fpd.setDlg(new Dialogs(rs.getLong(index++)));
                fpd.setField(rs.getString(index++));
                fpd.setTimestamp(rs.getTimestamp(index++));
            }
            else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        finally {
        	// Only the result set is closed; the statement passed in stays open for the caller.
        	DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(FieldsPerDialog po) throws ServerArchipelException {
        FieldsPerDialog fpd = po;
    }

    public long createOrStore(PreparedStatement stmt, PersistentObject po,
                              long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        FieldsPerDialog fpd = (FieldsPerDialog) po;
        if(createOperation) {
            try {
                // Any failure while drawing the key is replaced by an SQLException carrying only
                // the localized message, without the original exception attached.
                id = getTableNextID(Transaction.getConnection(), "FIELDSPERDIALOG");
            }
            catch(Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new ID is set on the object before binding, so the caller's object already holds
            // it after create. With next ID 42, the insert gets (42, dialog, field, now), and a
            // later store of that object gets (dialog, field, now, 42).
            fpd.setID(id);
            stmt.setLong(index++, fpd.getID());
        }       
        // Binds the dialog id, the field and the current time into the next three placeholders,
        // which the insert and update statements name DIALOG_ID, FIELD and TIMESTAMP; the
        // statements declare four placeholders in total.
        stmt.setLong(index++, fpd.getDlg().getID());
        stmt.setString(index++, fpd.getField());
        stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
        if(!createOperation)
            stmt.setLong(index++, po.getID());
        int rows = stmt.executeUpdate();
        // Only an update matching no row fails. On the store path id stays 0, and store discards
        // it anyway.
        if(!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, FieldsPerDialog po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, FieldsPerDialog po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private static String getSQLSelectAll(){
        String sqlStatement = " select fpd.FIELDSPERDIALOG_ID," +
                                " fpd.DIALOG_ID," +
								" fpd.FIELD," +
                                " fpd.TIMESTAMP " +
                                " from FIELDSPERDIALOG fpd where 0=0";
        return sqlStatement;
    }
    
    
    private static String getSQLSelectOneRecord(){
        String sqlStatement = " select FIELDSPERDIALOG_ID, DIALOG_ID, FIELD, TIMESTAMP " +
								" from FIELDSPERDIALOG " +
                                " where FIELDSPERDIALOG_ID = ? ";
        return sqlStatement;
    }

    private static String getSQLInsert(){
        String sqlStatement = " insert into FIELDSPERDIALOG " +
								" (FIELDSPERDIALOG_ID, DIALOG_ID, FIELD, TIMESTAMP ) " +
								" values" + " ( "+getParams(4) + " )";
        return sqlStatement;
    }

    private static String getSQLUpdate(){
		String sqlStatement;
        
		sqlStatement = " update FIELDSPERDIALOG " +
					" set  DIALOG_ID = ?, " +
					"FIELD = ?," +
					" TIMESTAMP = ? " +
					" where FIELDSPERDIALOG_ID = ? ";
		 
		return sqlStatement;
    }
    
    private static String getSQLDelete(){
        String sqlStatement = " delete from FIELDSPERDIALOG" +
                                " where FIELDSPERDIALOG_ID = ? ";
        return sqlStatement;
    }
 
    private static String getLockAndGetUpdateInfo(){
        String sqlStatement = "" +
                                " select SYSTEMUSER_ID," +
                                " TIMESTAMP" +
                                " from FIELDSPERDIALOG" +
								" where FIELDSPERDIALOG_ID = ?" +
								" for update ";
        return sqlStatement;
    }
 

	@Override
	public String getDBColumnByProperty ( String property ) {
		// Only the DIALOG_ID property is accepted, returned with the fpd alias used in
		// getSQLSelectAll. Any other name throws IllegalArgumentException, and a null one throws a
		// NullPointerException from equals.
		if 	( property.equals("DIALOG_ID") )
			return "fpd.DIALOG_ID";
		else throw new IllegalArgumentException("Wrong property : "+property);
	}
 
	
	
}
