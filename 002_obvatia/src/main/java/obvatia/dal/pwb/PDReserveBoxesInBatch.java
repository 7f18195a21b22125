package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ReserveBoxesInBatch;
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
 * Purpose: create or update a reservation for a batch with a client<br>
 * Guarantee: none<br>
 */
@Repository
public final class PDReserveBoxesInBatch extends PersistenceDelegate<ReserveBoxesInBatch> 
											implements IPDReserveBoxesInBatch
{
	/**
	 * constructor
	 */
	public PDReserveBoxesInBatch()
	{
		// The SQL texts are built once per instance and stored in fields the base class uses for
		// create, store, remove, load and lock.
		this.CREATE					= getSQLInsert();
		this.STORE					= getSQLUpdate();
		this.REMOVE					= getSQLDelete();
		this.LOAD					= getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO	= getLockAndGetUpdateInfo();
	}

	/**
	 * returns the list corresponding to the given selection criteria
	 * 
	 * @param sc
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList<ReserveBoxesInBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection 						con = Transaction.getConnection();
	    PreparedStatement 				stmt = null;
	    ResultSet						rs = null;
	    ReserveBoxesInBatch 			reserveboxesinbatch = null;
	    ArrayList<ReserveBoxesInBatch> 	al = null;
		
		try
		{
			// The select-all text ends in "where 0 = 0", so any criteria clause can always be
			// appended with " AND ".
			String	sqlStatement = getSQLSelectAll();
			String	sqlWhere = null;
			
			sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Bind only when a clause was appended; without one the statement has no placeholders
			// to fill.
			if (sqlWhere != null)
			{
				doBindVariables(stmt, sc);
			}
			
			//execute the query
			rs = stmt.executeQuery();

			// The fetch size is only a starting capacity; the list still grows past it.
			al = new ArrayList<ReserveBoxesInBatch>(rs.getFetchSize());

			while(rs.next())
			{
				// Column 1 is BATCH_ID and becomes the object's ID. The pre-increments make the
				// next reads columns 2, 3 and 4 (client, system user, timestamp).
				long 	id	= rs.getLong(1);
				int 	index = 1;
				
				reserveboxesinbatch = new ReserveBoxesInBatch(id);
				reserveboxesinbatch.setBatch(new Batch(id));
				reserveboxesinbatch.setClient(new Client(rs.getLong(++index)));
				reserveboxesinbatch.setSystemUserID(rs.getLong(++index));
				reserveboxesinbatch.setTimestamp(rs.getTimestamp(++index));
				al.add(reserveboxesinbatch);
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the method returns whatever was built so
			// far. That is null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
	   		// A failure while closing also goes to the handler, so it cannot hide the result.
	   		try { DbUtils.close(rs, stmt); }
	   		catch (Exception ex) { ExceptionHandlerServer.handle(ex); }
		}
		
		return(al);

	}

	public void loadInfo(PreparedStatement stmt, ReserveBoxesInBatch reserveboxesinbatch) throws Exception
	{
		int 			index = 1;
		ResultSet 		rs = null;
		
		try
		{
			// The load statement takes exactly one parameter, the object's ID.
			stmt.setLong(1, reserveboxesinbatch.getID());
			
			rs = stmt.executeQuery();

			// A missing row is reported as an SQLException carrying the NO_DATA_FOUND code, not as
			// an empty object.
			if (!rs.next())
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// Start at column 2, because column 1 is the ID that was already bound.
			index = 2;

			reserveboxesinbatch.setClient(new Client(rs.getLong(index++)));
			reserveboxesinbatch.setSystemUserID(rs.getLong(index++));
			reserveboxesinbatch.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	public void loadDetails(ReserveBoxesInBatch reserveboxesinbatch) throws ServerArchipelException
	{
		//there are no details to load
	}
	
	/**
	 * Because we use exactly the same SQL statements and most of the code of "create" and "store"
	 * methods are identical, this method does all job and can easily be called by both methods
	 * @param stmt
	 * @param reserveboxesinbatch
	 * @param sysUserID
	 * @param createOperation ("true" for insert, "false" for update operation)
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt,ReserveBoxesInBatch reserveboxesinbatch, long sysUserID, boolean createOperation)
		throws Exception
	{
		// This is never reassigned, so both create and store always return 0.
		long			id = 0;
		int				index = createOperation ? 1 : 3;
		
		//"BATCH_ID, CLIENT_ID, SYSTEMUSER_ID, TIMESTAMP "
		stmt.setLong(index++, reserveboxesinbatch.getBatch().getID());
		// Bind order must match the column order of the insert: batch, client, system user,
		// timestamp.
		stmt.setLong(index++, reserveboxesinbatch.getClient().getID());
		// In the update the key columns come last, after system user and timestamp.
		if (!createOperation) index = 1;
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the server clock at the moment of the call, not any value held
		// on the object.
		stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));

		int updatedRowsCount = stmt.executeUpdate();

		// Only updates are checked. Zero rows there means the record is gone, while an insert's
		// count is not inspected.
		if (!createOperation && updatedRowsCount == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}		

		return(id);
	}

	public long create(PreparedStatement stmt,ReserveBoxesInBatch reserveboxesinbatch, long sysUserID) throws Exception
	{
		return createOrStore(stmt, reserveboxesinbatch, sysUserID, true);
	}

	public void store(PreparedStatement stmt,ReserveBoxesInBatch reserveboxesinbatch, long sysUserID) throws Exception
	{
		createOrStore(stmt, reserveboxesinbatch, sysUserID, false);
	}

	/**
	 * Getting the SQL select statement for all records
	 */
	private static String getSQLSelectAll()
	{
		return" select BATCH_ID, CLIENT_ID, SYSTEMUSER_ID, TIMESTAMP"+
			  " from RESERVEBOXESINBATCH"+
			  " where 0 = 0 ";
	}

	/**
	 * Getting the SQL select statement for one record
	 */
	private static String getSQLSelectOneRecord()
	{
		return 	" select BATCH_ID, CLIENT_ID, SYSTEMUSER_ID, TIMESTAMP "+
				" from RESERVEBOXESINBATCH "+ 
		        " where BATCH_ID = ? ";		
	}

	/**
	 * Getting the SQL insert statement
	 */
	private static String getSQLInsert()
	{
		// getParams(4) gives one placeholder per listed column, in the same order createOrStore
		// binds them.
		return " insert into RESERVEBOXESINBATCH (BATCH_ID, CLIENT_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( "+
				getParams(4) +
			   " )";
	}

	/**
	 * Getting the SQL update statement
	 */
	private static String getSQLUpdate()
	{
		return 	" update RESERVEBOXESINBATCH set SYSTEMUSER_ID = ?, TIMESTAMP = ?"+
				" where BATCH_ID = ? and CLIENT_ID = ? ";		
	}

	/**
	 * Getting the SQL delete statement
	 */
	private static String getSQLDelete()
	{
		return " delete from RESERVEBOXESINBATCH"+
			   " where null ";
	}

	/**
	 * Getting the SQL lock statement for a record
	 */
	private static String getLockAndGetUpdateInfo()
	{
		return	" select SYSTEMUSER_ID, TIMESTAMP"+ 
				" from RESERVEBOXESINBATCH"+
				" where BATCH_ID = ? for update ";						
	}
	
	/**
	 * returns true if there exists one or more reservations for the specified client for
	 * a different batch, otherwise false
	 * 
	 * @param clientID
	 * @param batchID
	 * @param outscan
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean existsReserveBoxeForClient(long clientID, long batchID, boolean outscan) throws ServerArchipelException
	{
		Connection             con 		= Transaction.getConnection();
		PreparedStatement      stmt 	= null;
        ResultSet              rs 		= null;
        String                 sqlStatement = null;
        
        try
        {
	        //
	        // Test if there are reservations for the client for a different batch. If yes, then
	        // return "TRUE", otherwise "FALSE"
	        //
	        sqlStatement =
	        	                 "select count(*)\n"
	                + "  from RESERVEBOXESINBATCH RBB\n"
	                + " where RBB.CLIENT_ID = ? ";
	        	   
	        //
	        // This is an outscan-specific where clause
	        //
	        if (outscan)
	        {
		        // With outscan, reservations of the given batch are excluded. Without it, every
		        // reservation of the client counts, including those in this batch.
		        sqlStatement +=
		        					" and RBB.BATCH_ID <> ?\r\n";
	        }
	        
	        // The second placeholder exists only when outscan is set, so binding below must follow
	        // the same condition.
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, clientID);
	        
	        if (outscan)
	        {
	        	stmt.setLong(2, batchID);
	        }
	        
	        rs = stmt.executeQuery();
	        // count(*) always yields exactly one row, so the result of next() is not checked.
	        rs.next();
	
	        return (rs.getLong(1) > 0) ? true : false;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
        
        // Reached only when the handler returns after an exception; the answer is then false.
        return(false);

	}

	/**
	 * return the number of boxes reserved with the specified batch
	 * 
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	public int getNumberOfReservedBoxesPerBatch(long batchID) throws ServerArchipelException
	{
		Connection             con 			= Transaction.getConnection();
		PreparedStatement      stmt 		= null;
        ResultSet              rs 			= null;
        String                 sqlStatement = null;
        int						result		= 0;
        
        try
        {
	        //
	        // Get the number of boxes reserved with the specified batch
	        //
	        sqlStatement =
	                "select count(*)"
	                + " from RESERVEBOXESINBATCH RBB"
	                + " where RBB.BATCH_ID = ?";	        
	        	   
	        stmt 	= con.prepareStatement(sqlStatement);
	        stmt.setLong(1, batchID);
	        
	        rs = stmt.executeQuery();
	        
	        // count(*) returns one row; result stays 0 only if the query produced none.
	        if (rs.next())
	        {
	        	result = rs.getInt(1);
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

        
        return(result);

	}
	
	/**
	 * returns the number of deliverynotes in the batch whose client has no reservation
	 * 
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	public int getNumberOfCDNsInBatchWithoutReservations(long batchID) throws ServerArchipelException
	{
		Connection             con 			 	= Transaction.getConnection();
		PreparedStatement      stmt 		 	= null;
        ResultSet              rs 			 	= null;
        String                 sqlStatement = null;
        int					   result		 	= 0;
        
        try
        {
	        //
	        // Get the number of deliverynotes in the batch whose client doesn't have a reservation
	        //
	        sqlStatement =
	                "SELECT COUNT(*)\n"
	        		+ "  FROM CLIENTDELIVERYNOTE CDN\n"
	        		+ " WHERE CDN.CLIENT_LINK_ID NOT IN\n"
	        		+ "       (SELECT RBB.CLIENT_ID\n"
	        		+ "          FROM RESERVEBOXESINBATCH RBB\n"
	        		+ "         WHERE RBB.BATCH_ID = ?)\n"
	        		+ "   AND CDN.BATCH_ID = ?";
	        	   
	        // The batch ID is bound twice, once for the subquery and once for the outer filter.
	        // For example, a batch with 5 delivery notes, 2 of them for reserved clients, gives 3.
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, batchID);
	        stmt.setLong(2, batchID);
	        
	        rs = stmt.executeQuery();
	        
	        if (rs.next())
	        {
	        	result = rs.getInt(1);
	        }
        }
        catch (Exception e)
        {
        	ExceptionHandlerServer.handle(e);
        }
        finally
        {
        	DbUtils.close(rs,stmt);
        }

        
        return(result);

	}

	/**
	 * removes the record for the specified client and batch
	 * @param batchID
	 * @param clientID
	 * @throws ServerArchipelException
	 */
	public void removeBoxForClient(long batchID, long clientID) throws ServerArchipelException
	{
		Connection             con 			 = Transaction.getConnection();
		PreparedStatement      stmt 		 = null;
        String                 sqlStatement = null;
        
        try
        {
	        //
	        // Delete the reservation of the client in the specified batch
	        //
	        sqlStatement =
	                "delete from RESERVEBOXESINBATCH RBB"
	        		+ " where RBB.BATCH_ID = ? and RBB.CLIENT_ID = ? ";
	        	   
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, batchID);
	        stmt.setLong(2, clientID);
	        
	        // Deleting nothing is not an error; no row count is checked.
	        stmt.executeUpdate();
        }
        catch (Exception e)
        {
        	ExceptionHandlerServer.handle(e);
        }
        finally
        {
        	DbUtils.close(stmt);
        }

	}

	/**
	 * removes the records for the specified batch
	 * 
	 * @param batchID
	 * @throws ServerArchipelException
	 */
	public void removeBoxForBatch(long batchID) throws ServerArchipelException
	{
		Connection             con 			 = Transaction.getConnection();
		PreparedStatement      stmt 		 = null;
        String                 sqlStatement = null;
        
        try
        {
	        //
	        // Delete all reservations of the specified batch
	        //
	        sqlStatement =
	                "delete from RESERVEBOXESINBATCH RBB"
	        		+ " where RBB.BATCH_ID = ? ";
	        	   
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, batchID);
	        
	        // Removes every client's reservation for the batch; an empty batch leaves the table
	        // unchanged.
	        stmt.executeUpdate();
        }
        catch (Exception e)
        {
        	ExceptionHandlerServer.handle(e);
        }
        finally
        {
        	DbUtils.close(stmt);
        }

	}

}
