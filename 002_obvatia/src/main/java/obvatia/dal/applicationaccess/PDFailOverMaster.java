/*
 * Maps rows of the FAILOVERMASTER table to FailOverMaster objects and back. Each row is keyed by
 * APPLICATIONSERVER_ID and names an application server cluster and a timestamp. The constructor
 * fills the inherited statement fields from the static SQL builders, and create, store and
 * loadInfo bind into statements prepared from them, so the column order in those builders and the
 * bind order in createOrStore and loadInfo must stay in step. getCollection,
 * removeAllForAppServerCluster and lockAndGetUpdateInfo prepare their own statements on the
 * connection from Transaction. They close only their statements and result sets, never that
 * connection.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.FailOverMaster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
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
public final class PDFailOverMaster extends PersistenceDelegate<FailOverMaster> implements IPDFailOverMaster {

	public PDFailOverMaster(){
		// The ID column comes first in the insert but last in the update, which is why
		// createOrStore binds it at different positions.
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
            // The constant 0 = 0 condition lets any clause from getSQLWhere be joined with a plain
            // AND. Placeholders are bound only when such a clause was added, since the bare query
            // has none.
            sqlStatement = " select APPLICATIONSERVER_ID, APPSERVERCLUSTER_ID,"
                +" TIMESTAMP "
                +" from FAILOVERMASTER "
                +" where 0 = 0";
            sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere != null)
                doBindVariables(stmt,sc);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            FailOverMaster failOverMaster = null;
            while ( rs.next() ) {
            	int index = 1;
               	// Columns are read in select order: the application server ID becomes the object's
               	// own ID, then come the cluster ID, wrapped in an AppServerCluster holding only
               	// that ID, and the timestamp.
               	failOverMaster = new FailOverMaster(rs.getLong(index++));
            	failOverMaster.setAppServerCluster(new AppServerCluster(rs.getLong(index++)));
            	failOverMaster.setTimestamp(rs.getTimestamp(index++));
                al.add(failOverMaster);
            }
        }
        catch(Exception e) {
            // If the handler returns instead of throwing, al is returned as it stands, which is
            // null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {DbUtils.close(rs,stmt);}
            catch(Exception e) {ExceptionHandlerServer.handle(e);}
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, FailOverMaster po) throws Exception {
    	int index = 1;
        FailOverMaster failOverMaster = po;
        ResultSet rs = null;
        try {
            // The LOAD statement's one placeholder takes the application server ID, and its select
            // list starts at the cluster ID, so reading restarts at column 1. A missing row
            // becomes an SQLException carrying the NO_DATA_FOUND code.
            stmt.setLong(index++, failOverMaster.getID());
            rs = stmt.executeQuery();
            if(rs.next()) {
                index = 1;
               	failOverMaster.setAppServerCluster(new AppServerCluster(rs.getLong(index++)));
            	failOverMaster.setTimestamp(rs.getTimestamp(index++));
            }
            else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        finally {
        	// Only the result set is closed; the statement belongs to the caller.
        	DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(FailOverMaster po) throws ServerArchipelException {
    	FailOverMaster failOverMaster = po;
    }
 
    public long createOrStore(PreparedStatement stmt, PersistentObject po,
                              long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        FailOverMaster failOverMaster = (FailOverMaster) po;
        // For server 5 in cluster 7, the insert gets (5, 7, now) and the update gets (7, now, 5),
        // because the update names the ID in its WHERE clause.
        if(createOperation)stmt.setLong(index++, failOverMaster.getID());
        stmt.setLong(index++, failOverMaster.getAppServerCluster().getID());
        // The current time is always written; the object's own timestamp is never stored.
        stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
        if(!createOperation)
            stmt.setLong(index++, failOverMaster.getID());
        int rows = stmt.executeUpdate();
        // Only an update that matches no row is an error; the insert's row count is not checked.
        if(!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        // id is never reassigned, so both paths return 0; the key is the ID already on the object.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, FailOverMaster po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, FailOverMaster po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }
    
    private static String getSQLSelectOneRecord(){
        String sqlStatement = " select APPSERVERCLUSTER_ID, TIMESTAMP " +
                                " from FAILOVERMASTER " +
                                " where APPLICATIONSERVER_ID = ? ";
        return sqlStatement;
    }

    private static String getSQLInsert(){
        String sqlStatement = " insert into FAILOVERMASTER " +
                                " (APPLICATIONSERVER_ID, APPSERVERCLUSTER_ID, TIMESTAMP ) " +
                                " values" + " ( "+getParams(3) + " )";
        return sqlStatement;
    }

    private static String getSQLUpdate(){
        String sqlStatement = " update FAILOVERMASTER " +
							" set  APPSERVERCLUSTER_ID = ?," +
								" TIMESTAMP = ? " +
							" where APPLICATIONSERVER_ID = ? ";
        return sqlStatement;
    }
 
    private static String getSQLDelete(){
        String sqlStatement = " delete from FAILOVERMASTER" +
                                " where APPLICATIONSERVER_ID = ? ";
        return sqlStatement;
    }

	/**
	 * apagar FailOverMaster por appServerCluster
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public void removeAllForAppServerCluster(long appServerClusterId)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// apagar Failover
			String sqlStatement = " DELETE FAILOVERMASTER WHERE APPSERVERCLUSTER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, appServerClusterId);

			int rows = stmt.executeUpdate();
			// An empty delete is an error here. The SQLException thrown below is caught by the
			// same catch and rethrown as a NoDataFoundException holding the error code as text,
			// while every other failure goes to the general handler.
			if (rows == 0)
				throw new SQLException(
					"",
					"",
					ExceptionHandlerServer.NO_DATA_FOUND);
		} catch (Exception ex) {
			if (ex instanceof SQLException
				&& ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				throw new NoDataFoundException(
					((SQLException) ex).getErrorCode() + "",
					ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	} 

	/**
	 * Lock FailoverMaster
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public void lockAndGetUpdateInfo(long appServerClusterId)
		throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			// The Oracle FOR UPDATE WAIT 30 clause locks every row of the cluster, waiting up to
			// 30 seconds before the database raises an error. The rows are never read, and the
			// locks last until the surrounding transaction ends, not merely until the statement is
			// closed.
			stmt = conn.prepareStatement("SELECT * FROM FAILOVERMASTER WHERE APPSERVERCLUSTER_ID = ? FOR UPDATE WAIT 30 ");
			stmt.setLong(1, appServerClusterId);
			stmt.executeQuery();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
  	
}
