/*
 * Persists the membership of application servers in clusters in table APPSERVERCLUSTERCONTENT.
 * Each row is keyed by the pair of cluster ID and application server ID, and the content object's
 * own ID holds the application server ID. The constructor hands the insert, update and delete SQL
 * to PDPOChild; the create and store overrides both funnel into createOrStore, which binds
 * parameters in the order each SQL text expects. The read methods take the connection from
 * Transaction and build objects from result rows. They pass any exception to
 * ExceptionHandlerServer.handle and close the result set and statement in finally.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDAppServerClusterContent extends PDPOChild<AppServerClusterContent> implements IPDAppServerClusterContent{

	private static String getSQLSelectOneRecord(){ // LOAD

		return " select APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID, ACTUALSTATUS, SYSTEMUSER_ID, TIMESTAMP " + 
				" from APPSERVERCLUSTERCONTENT " + 
				" where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ? ";

	}

	private static String getSQLInsert(){ // CREATE

		// Six placeholders: cluster ID, cluster type, application server ID, status, system user
		// and timestamp, in the order createOrStore binds them on create.
		return new StringBuilder(" insert into APPSERVERCLUSTERCONTENT ")
		.append(" (APPSERVERCLUSTER_ID, CLUSTERTYPE, APPLICATIONSERVER_ID, ACTUALSTATUS, SYSTEMUSER_ID, TIMESTAMP ) ").append(" values ( ")
		.append(getParams(6))
		.append(" )").toString();

	}

	private static String getSQLUpdate(){ // STORE

		// The key columns come last here, so on store createOrStore binds status, user and
		// timestamp first and then the two keys.
		return " update APPSERVERCLUSTERCONTENT " +	
				" set ACTUALSTATUS = ?," + 
				" SYSTEMUSER_ID = ?," + 
				" TIMESTAMP = ? " +	
				" where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ? ";

	}

	private static String getSQLDelete(){ // REMOVE

		return " delete from APPSERVERCLUSTERCONTENT where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ? ";

	}

	public PDAppServerClusterContent(){
		// Only these three statements go to the superclass; load reads its query from the LOAD
		// field, which this class does not declare.
		super(PDAppServerClusterContent.getSQLInsert(), PDAppServerClusterContent.getSQLUpdate(), PDAppServerClusterContent.getSQLDelete());
	}

	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<AppServerClusterContent> list = null;

		try {

			// All rows share this one parent instance. Example: cluster 7 holding servers 3 and 5
			// yields two contents with IDs 3 and 5, both pointing at this same
			// AppServerCluster(7).
			final AppServerCluster parent = new AppServerCluster(parentID);

			// The inner join with APPLICATIONSERVER adds each server's name and port, which
			// getAllAppServerClusterContentByAppServerID does not fill; a membership whose server
			// has no APPLICATIONSERVER row is left out of the result.
			final String sqlStatement = " select APCC.APPLICATIONSERVER_ID, APCC.ACTUALSTATUS, APCC.SYSTEMUSER_ID, APCC.TIMESTAMP, "
					+ "A.SERVERNAME, A.SERVERPORT " + 
					" from APPSERVERCLUSTERCONTENT APCC, APPLICATIONSERVER A " + 
					" where APCC.APPSERVERCLUSTER_ID = ? " +
					" and APCC.APPLICATIONSERVER_ID = A.APPLICATIONSERVER_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parent.getID());

			rs = stmt.executeQuery();

			list = new ArrayList<AppServerClusterContent>();

			AppServerClusterContent appServerClusterContent = null;

			while(rs.next()) {

				int index = 1;

				// The first column is the application server ID, which becomes the content's own
				// ID.
				appServerClusterContent = new AppServerClusterContent(rs.getLong(index++));

				appServerClusterContent.setAppServerCluster(parent);
				appServerClusterContent.setActualStatus(rs.getInt(index++));
				appServerClusterContent.setSystemUserID(rs.getLong(index++));
				appServerClusterContent.setTimestamp(rs.getTimestamp(index++));
				
				appServerClusterContent.setServerName(rs.getString(index++));
				appServerClusterContent.setServerPort(rs.getInt(index++));

				list.add(appServerClusterContent);

			}

		} catch (Exception e){
			// If handle returns instead of throwing, the method still returns list, which is null
			// when the failure came before the list was created.
			ExceptionHandlerServer.handle(e);				
		}
		finally{
			try {
				DbUtils.close(rs, stmt);			
			} catch (Exception e) {		
				ExceptionHandlerServer.handle(e);				
			}		
		}

		return list;

	}



	@Override
	public void load(AppServerClusterContent po) throws ServerArchipelException {

		int index = 1;

		final AppServerClusterContent appServerClusterContent = po;

		final Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = con.prepareStatement(LOAD);

			// The caller must have set both the cluster and the content ID (the application server
			// ID); they fill the two key placeholders in that order.
			stmt.setLong(index ++, appServerClusterContent.getAppServerCluster().getID());
			stmt.setLong(index ++, appServerClusterContent.getID());

			rs = stmt.executeQuery();

			if(rs.next()){

				// index continues at column 3, after the two key columns
				appServerClusterContent.setActualStatus(rs.getInt(index ++));
				appServerClusterContent.setSystemUserID(rs.getLong(index ++));
				appServerClusterContent.setTimestamp(rs.getTimestamp(index ++));

			}else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);	


		} catch (Exception e){
			ExceptionHandlerServer.handle(e);

		}
		finally{
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {		
				ExceptionHandlerServer.handle(e);
			}          

		}				

	}

	/*************************************************************************************************/
	//	CREATE AND STORE
	/*************************************************************************************************/	

	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException{

		// Keys come from the object and its cluster, so no ID is generated and the returned value
		// stays 0 on both paths.
		long id = 0;		

		final AppServerClusterContent appServerClusterContent = (AppServerClusterContent)po;
		int index = 1;

		if(createOperation) {

			stmt.setLong(index ++, appServerClusterContent.getAppServerCluster().getID());
			// The cluster type is written only on insert; the update statement does not touch that
			// column.
			stmt.setInt(index ++, appServerClusterContent.getAppServerCluster().getType());

			stmt.setLong(index ++, appServerClusterContent.getID());

		}

		stmt.setInt(index ++, appServerClusterContent.getActualStatus());
		stmt.setLong(index ++, sysUserID);
		// The timestamp is the clock at write time, not the value held by the object.
		stmt.setTimestamp(index ++, new Timestamp(System.currentTimeMillis()));
		
		if(!createOperation){
			stmt.setLong(index ++, appServerClusterContent.getAppServerCluster().getID());
			stmt.setLong(index ++, appServerClusterContent.getID());

		}
		
		int rows = stmt.executeUpdate();
		// Only an update checks the row count: zero rows means the pair does not exist, and it is
		// reported as NO_DATA_FOUND.
		if(!createOperation && rows==0)
        		throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);		

		return id;

	}
	
	@Override
	public long create(PreparedStatement stmt, long parentID, AppServerClusterContent po, long sysUserID) throws SQLException{

		return createOrStore(stmt, parentID, po, sysUserID, true);

	}
	
	@Override
	public void actionsAfterCreatePO(AppServerClusterContent po) throws ServerArchipelException {

		final AppServerClusterContent appServerClusterContent = po;

	}
	
	@Override
	public void store(PreparedStatement stmt, long parentID, AppServerClusterContent po, long sysUserID) throws SQLException{

		createOrStore(stmt, parentID, po, sysUserID, false);

	}	

	@Override
	public void actionsAfterStorePO(AppServerClusterContent po) throws ServerArchipelException {

		final AppServerClusterContent appServerClusterContent = po;

	}

	@Override
	public long getParentID(PersistentObject po) {

		AppServerClusterContent appServerClusterContent = (AppServerClusterContent)po;

		// Returns the cluster ID, the first half of the row key.
		return appServerClusterContent.getAppServerCluster().getID();	

	}

	@Override
	public String getErrorMessage(PersistentObject po) {

		final AppServerClusterContent appServerClusterContent = (AppServerClusterContent)po;

		return appServerClusterContent.toString();

	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, AppServerClusterContent po) throws SQLException {

		AppServerClusterContent appServerClusterContent = po;
		int result = 0;

		stmt.setLong(1, appServerClusterContent.getAppServerCluster().getID());
		stmt.setLong(2, appServerClusterContent.getID());

		result = stmt.executeUpdate();
		// A delete that matches no row is reported as NO_DATA_FOUND rather than passing silently.
		if(result < 1)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

	}

	@Override
	public long getClusterIDForAppServer(ApplicationServer appServer) throws ServerArchipelException{
	
		// Stays -1 only if the query fails and ExceptionHandlerServer.handle returns without
		// throwing.
		long appServerClusterID = -1;
		
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Finds the server by name and port, not by ID, and joins it to its cluster
			// memberships. If the server is in several clusters, only the first row returned is
			// used, and there is no ORDER BY to fix which one that is.
			final String sqlStatement = "select ac.appservercluster_id from applicationserver aps, appserverclustercontent ac where aps.applicationserver_id = ac.applicationserver_id and aps.servername = ? and aps.serverport = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, appServer.getServerName());
			stmt.setLong(2, appServer.getServerPort());

			rs = stmt.executeQuery();

			if(rs.next())
				appServerClusterID = rs.getLong(1);
			else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		} catch (Exception e){
			ExceptionHandlerServer.handle(e);				
		}
		finally{
			try {
				DbUtils.close(rs, stmt);			
			} catch (Exception e) {		
				ExceptionHandlerServer.handle(e);				
			}		
		}

		return appServerClusterID;
		

	}

	@Override
	public ArrayList<AppServerClusterContent> getAllAppServerClusterContentByAppServerID(long appServerID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<AppServerClusterContent> list = null;

		try {
			
			// Server ID comes before cluster ID here, the reverse of the single-record select,
			// matching the read order in the loop below.
			final String sqlStatement = " select APPLICATIONSERVER_ID, APPSERVERCLUSTER_ID, ACTUALSTATUS, SYSTEMUSER_ID, TIMESTAMP " + 
					" from APPSERVERCLUSTERCONTENT " + 
					" where APPLICATIONSERVER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,appServerID);
	        rs = stmt.executeQuery();

	        list = new ArrayList<AppServerClusterContent>();

			AppServerClusterContent appServerClusterContent = null;

			while(rs.next()){

                int index = 1;

                appServerClusterContent = new AppServerClusterContent(rs.getLong(index++));
                
                // The cluster is a bare object with only its ID set, and server name and port stay
                // unset, unlike in loadAll.
                appServerClusterContent.setAppServerCluster(new AppServerCluster(rs.getLong(index++)));
                appServerClusterContent.setActualStatus(rs.getInt(index++));                
                appServerClusterContent.setSystemUserID(rs.getLong(index++));
                appServerClusterContent.setTimestamp(rs.getTimestamp(index++));

                list.add(appServerClusterContent);

          }

	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);		
	}finally{
		try {
			DbUtils.close(rs, stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        }          

	}

	return list;			
	}
	

}
