/*
 * Maps rows of the FAILOVERPROCESS table to FailOverProcess objects and back. Each row is keyed by
 * PLANTPROCESS_ID and names an application server and a timestamp. The constructor fills the
 * inherited statement fields from the static SQL builders; create and store bind into the insert
 * and update through createOrStore, and loadInfo reads the LOAD select. getCollection and loadInfo
 * leave an ApplicationServer holding only its ID, and loadDetails must run after one of them to
 * replace it. removeAllForApplicationServer clears all process rows of one server with its own
 * statement.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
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
public final class PDFailOverProcess extends PersistenceDelegate<FailOverProcess> implements IPDFailOverProcess {

	public PDFailOverProcess(){
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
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
            sqlStatement = " select PLANTPROCESS_ID, APPLICATIONSERVER_ID,"+
                " TIMESTAMP "+
                " from FAILOVERPROCESS "+
                " where 0=0";
            sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere != null)
                doBindVariables(stmt,sc);
            rs = stmt.executeQuery();
            FailOverProcess failOverProcess = null;
            al = new ArrayList(rs.getFetchSize());
            while ( rs.next() ) {
            	int index = 1;
            	// Column 1 becomes the process's own ID, and column 2 becomes an ApplicationServer
            	// holding only that ID.
            	failOverProcess = new FailOverProcess(rs.getLong(index++));
                failOverProcess.setApplicationServer(new ApplicationServer(rs.getLong(index++)));
                failOverProcess.setTimestamp(rs.getTimestamp(index++));
                al.add(failOverProcess);
            }
        }
        catch(Exception e) {
            // If the handler returns instead of throwing, al is returned as built so far, or null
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
    public void loadInfo(PreparedStatement stmt, FailOverProcess po) throws Exception {
    	int index = 1;
        FailOverProcess failOverProcess = po;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, failOverProcess.getID());
            rs = stmt.executeQuery();
            if(rs.next()) {
                // The LOAD select repeats PLANTPROCESS_ID in column 1, which is already the
                // object's ID, so reading starts at column 2. A missing row becomes an
                // SQLException with the NO_DATA_FOUND code.
                index = 2;
                failOverProcess.setApplicationServer(new ApplicationServer(rs.getLong(index++)));
                failOverProcess.setTimestamp(rs.getTimestamp(index++));
            }
            else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        finally {
        	// Only this result set is closed; the statement passed in stays open for the caller.
        	DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(FailOverProcess po) throws ServerArchipelException {
        FailOverProcess failOverProcess = po;
        // Requires getApplicationServer() to be non-null. A fresh object carrying the same ID goes
        // through genericLoadInfo and then replaces the reference, so the process holds whatever
        // that call set on it.
        ApplicationServer applicationServer = new ApplicationServer(failOverProcess.getApplicationServer().getID());
        genericLoadInfo(applicationServer);
        failOverProcess.setApplicationServer(applicationServer);
    }

    public long createOrStore(PreparedStatement stmt, PersistentObject po,
                              long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        FailOverProcess failOverProcess = (FailOverProcess) po;
        // The key leads on insert and trails on update: process 3 on server 9 binds (3, 9, now) to
        // the insert and (9, now, 3) to the update.
        if(createOperation)stmt.setLong(index++, failOverProcess.getID());
        stmt.setLong(index++, failOverProcess.getApplicationServer().getID());
        // The current time is stored in both cases; the object's own timestamp is not written.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if(!createOperation)
            stmt.setLong(index++, po.getID());
        int rows = stmt.executeUpdate();
        if(!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        // id is never reassigned, so create returns 0 and the key stays the one already on the
        // object.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, FailOverProcess po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, FailOverProcess po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private static String getSQLSelectOneRecord(){
        String sqlStatement = " select PLANTPROCESS_ID, APPLICATIONSERVER_ID, TIMESTAMP " +
                                " from FAILOVERPROCESS " +
                                " where PLANTPROCESS_ID = ? ";
        return sqlStatement;
    }

    private static String getSQLInsert(){
        String sqlStatement = " insert into FAILOVERPROCESS " +
                                " (PLANTPROCESS_ID, APPLICATIONSERVER_ID, TIMESTAMP ) " +
                                " values" + " ( "+getParams(3) + " )";
        return sqlStatement;
    }
    
    private static String getSQLUpdate(){
        String sqlStatement = " update FAILOVERPROCESS " +
							" set  APPLICATIONSERVER_ID = ?," +
								" TIMESTAMP = ? " +
							" where PLANTPROCESS_ID = ? ";
        return sqlStatement;
    }
 
    private static String getSQLDelete(){
        String sqlStatement = " delete from FAILOVERPROCESS" +
                                " where PLANTPROCESS_ID = ? ";
        return sqlStatement;
    }
    
	@Override
	public void removeAllForApplicationServer(long applicationServerId)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// apagar FailOverProcess; no rows deleted is not an error here
			String sqlStatement =
				" DELETE FAILOVERPROCESS WHERE APPLICATIONSERVER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, applicationServerId);

			// Any failure in prepare, bind or execute goes to the handler, and the connection from
			// Transaction is left open.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	} 
    
}
