/*
 * Maps AllocationStatus objects to and from the ALLOCATIONSTATUS table through JDBC. The
 * constructor stores the insert, update, delete, select-by-ID and lock statements in inherited
 * fields. create, store and loadInfo receive an already prepared statement from their caller and
 * only bind and run it; create and store both go through createOrStore. getCollection and
 * getAllocationStatusForConsumptionPoint prepare their own statements on the transaction
 * connection and pass errors to ExceptionHandlerServer.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.AllocationStatus;
import obvatia.bl.delivery.StockCountScheduleLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate class for AllocationStatus business layer class.
 *	
 */
@Repository
public final class PDAllocationStatus extends PersistenceDelegate<AllocationStatus> implements IPDAllocationStatus
{

	/**
	 * Only loadInfo uses it, to load the web user in full; getCollection builds WEBUser objects
	 * that carry just the ID.
	 */
	IPDWEBUser pdWEBUser;
	
	public PDAllocationStatus()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<AllocationStatus> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AllocationStatus> al = null;
		try
		{
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// A null WHERE part means no filter: nothing is appended and no variables are bound,
			// so binding must stay under the same test.
			if (sqlWhere != null)
			{
				// The base query ends in where 0=0, so criteria can always be joined with AND.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
	
			if (sqlWhere != null)
			{
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				long id = rs.getLong(1);
				// index starts at 1 and is pre-incremented, so the first read is column 2, the one
				// after the ID.
				int index = 1;
				AllocationStatus o = new AllocationStatus(id);
				o.setAllocationDate(rs.getDate(++index));
				o.setDistributionPointLink(new DistributionPointLink(rs.getLong(++index)));
				o.setStockCountScheduleLink(new StockCountScheduleLink(rs.getLong(++index)));
				o.setStatus(rs.getInt(++index));
				o.setOrigin(rs.getInt(++index));
				long webUserID = rs.getLong(++index);
				// wasNull tells a NULL WEBUSER_ID apart from a stored 0; only NULL leaves the web
				// user unset.
				if (rs.wasNull())
				{
					o.setWebUser(null);
				}
				else
				{
					o.setWebUser(new WEBUser(webUserID));
				}	
				o.setUploadTimestamp(rs.getDate(++index));
				o.setSystemUserID(rs.getLong(++index));	
				o.setTimestamp(rs.getTimestamp(++index));
				al.add(o);
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the method returns al as it stands. That
			// is null when the failure came before the list was created, and otherwise the rows
			// read so far.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try { DbUtils.close(rs, stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e); }
		}
		return al;
	}

	/**
	 * Performs the SQL query inside the specified Statement.
	 * If no records found an appropriate exception is thrown.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, AllocationStatus o) throws Exception
	{
		int index = 1;
		ResultSet rs = null;
		try
		{
			stmt.setLong(index, o.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// Column 1 is the ID, which is already known, so reading starts at 2 with
				// post-increment.
				index = 2;
				o.setAllocationDate(rs.getDate(index++));
				o.setDistributionPointLink(new DistributionPointLink(rs.getLong(index++)));
				o.setStockCountScheduleLink(new StockCountScheduleLink(rs.getLong(index++)));
				o.setStatus(rs.getInt(index++));
				o.setOrigin(rs.getInt(index++));
				long webUserID = rs.getLong(index++);
				if (rs.wasNull())
				{
					o.setWebUser(null);
				}
				else
				{
					WEBUser s = new WEBUser(webUserID);
					pdWEBUser.load(s);
					o.setWebUser(s);
				}
				
				o.setUploadTimestamp(rs.getDate(index++));
				o.setSystemUserID(rs.getLong(index++));
				o.setTimestamp(rs.getTimestamp(index++));
			}
			else
			{
				// An empty result is reported as an SQLException carrying the NO_DATA_FOUND code,
				// instead of leaving the object unchanged.
				SQLException sqle = new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				throw sqle;
			}
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * AllocationStatus has no contained lists to load.
	 */
	@Override
	public void loadDetails(AllocationStatus o) throws ServerArchipelException
	{
	}

	/**
	 * Parameter order follows both statements. On create the new ID goes first, so there are ten
	 * parameters with the ID at 1 and the timestamp at 10. On store the nine values come first and
	 * the ID is bound last, at 10, for the WHERE clause. Returns the new ID on create and 0 on
	 * store.
	 */
	public long createOrStore(PreparedStatement stmt, AllocationStatus o, long userID, boolean isCreate) throws Exception
	{
		long returnID = 0;
		int index = 1;
		if (isCreate)
		{
			try
			{
				returnID = getTableNextID(Transaction.getConnection(), "ALLOCATIONSTATUS");
			}
			catch (Exception ex)
			{
				// Any failure to get the next ID becomes an SQLException with a localized message;
				// the original cause is not kept.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			
			// The ID is set on the object before the insert runs, so the object holds the new ID
			// even if executeUpdate then fails.
			o.setID(returnID);
			stmt.setLong(index++, o.getID());
		}
		
		stmt.setDate(index++, (o.getAllocationDate()));
		stmt.setLong(index++, o.getDistributionPointLink().getID());
		
		// A missing link, or a link ID of 0 or -1, is stored as NULL; for example, ID -1 binds
		// NULL and ID 7 binds 7.
		if (o.getStockCountScheduleLink() == null || o.getStockCountScheduleLink().getID() == 0 || o.getStockCountScheduleLink().getID() == -1)
		{
			stmt.setNull(index++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++, o.getStockCountScheduleLink().getID());
		}
		
		stmt.setLong(index++, o.getStatus());
		stmt.setInt(index++, o.getOrigin());
		if (o.getWebUser() == null)
		{
			stmt.setNull(index++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++, o.getWebUser().getID());
		}
		
		stmt.setDate(index++, o.getUploadTimestamp());
		stmt.setLong(index++, userID);
		// The stored timestamp is always the current time, not the object's own timestamp value.
		stmt.setTimestamp(index++ ,new Timestamp(System.currentTimeMillis()));
		
		
		if (!isCreate)
		{
			stmt.setLong(index++, o.getID());
		}
		int rowsUpdated = stmt.executeUpdate();
		// Only an update is checked: zero rows means the record is gone and raises NO_DATA_FOUND.
		// An insert is not checked.
		if (!isCreate && (rowsUpdated == 0))
		{
			SQLException sqle = new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			throw sqle;
		}
		return returnID;
	}

	@Override
	public long create(PreparedStatement stmt, AllocationStatus o, long userID) throws Exception
	{
		return createOrStore (stmt, o, userID, true);
	}

	@Override
	public void store(PreparedStatement stmt, AllocationStatus o, long userID) throws Exception
	{
		createOrStore (stmt, o, userID, false);
	}

	/**
	 * Function to check if an allocation status exists for a given consumptionpoint, with a given delivery date, for a given schedule
	 * @param requestedDeliveryDate
	 * @param replenishmentScheduleID
	 * @param consumptionPointID
	 * @return the allocation status ID, or -1 if none is found
	 * @throws ServerArchipelException
	 */
	@Override
	public long getAllocationStatusForConsumptionPoint(Date requestedDeliveryDate, long replenishmentScheduleID, long consumptionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		String sqlStatement = null;
		int index = 1;
		try 
		{
			// Both dates are truncated, so any time on the same day matches. A schedule ID of -1
			// drops the schedule condition so any schedule matches; otherwise nvl turns a NULL
			// link into -1. For schedule 42 the query binds date, 42 and point; for -1 it binds
			// only date and point.
			sqlStatement = new StringBuilder()
			.append("select als.allocationstatus_id ")                                                                                                                    
			.append(" from allocationstatus als ")                                                                                                                 
			.append(" where trunc(als.allocationdate) = trunc(?) ")
			.append(replenishmentScheduleID != -1 ? " and nvl(als.stockcountschedule_link_id, -1) = ? " : "")     
			.append(" and als.distributionpoint_link_id = ?")
			.toString();
			stmt = con.prepareStatement(sqlStatement);                                                                                                                

			//DeliveryDate
			stmt.setDate(index++, requestedDeliveryDate);
			if (replenishmentScheduleID != -1)
			{
				stmt.setLong(index++, replenishmentScheduleID);
			}
			stmt.setLong(index++, consumptionPointID);
			rs = stmt.executeQuery();
			// Only the first matching row is used; any further rows for the same day and point are
			// ignored.
			if (rs.next()) 
			{
				return rs.getLong(1);
			}
			else
			{
				return -1;
			}
		}
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handle(ex);
			// -1 also comes back on error when the handler returns, so callers cannot tell an
			// error from no match.
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
	}
	
	/**
	 * @return the select statement for all records.
	 */
	private static String getSQLSelectAll()
	{
		// where 0=0 is always true; it lets getCollection append criteria with AND.
		return " select ALLOCATIONSTATUS_ID, ALLOCATIONDATE, DISTRIBUTIONPOINT_LINK_ID, STOCKCOUNTSCHEDULE_LINK_ID, STATUS, ORIGIN, WEBUSER_ID, UPLOADTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP  from ALLOCATIONSTATUS  where 0=0";
	}
	
	/**
	 * @return the select statement for one record by ID.
	 */
	private static String getSQLSelectOneRecord()
	{
		return " select ALLOCATIONSTATUS_ID, ALLOCATIONDATE, DISTRIBUTIONPOINT_LINK_ID, STOCKCOUNTSCHEDULE_LINK_ID, STATUS, ORIGIN, WEBUSER_ID, UPLOADTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP  from ALLOCATIONSTATUS  where ALLOCATIONSTATUS_ID = ? ";
	}
	
	/**
	 * Create a sql insert string
	 * @return the insert statement with all the database columns.
	 */
	private static String getSQLInsert()
	{
		return (new StringBuilder())
		.append(" insert into ALLOCATIONSTATUS ")
		.append(" (ALLOCATIONSTATUS_ID, ALLOCATIONDATE, DISTRIBUTIONPOINT_LINK_ID, STOCKCOUNTSCHEDULE_LINK_ID, STATUS, ORIGIN, WEBUSER_ID, UPLOADTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP ) ")
		.append(" values ( ")
		.append(getParams(10))
		.append(" )")
		.toString();
	}

	/**
	 * @return the update statement by ID.
	 */
	private static String getSQLUpdate()
	{
		return " update ALLOCATIONSTATUS  set  ALLOCATIONDATE = ?, DISTRIBUTIONPOINT_LINK_ID = ?, STOCKCOUNTSCHEDULE_LINK_ID = ?, STATUS = ?, ORIGIN = ?, WEBUSER_ID = ?, UPLOADTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where ALLOCATIONSTATUS_ID = ? ";
	}

	/**
	 * @return the delete statement by ID.
	 */
	private static String getSQLDelete()
	{
		return " delete from ALLOCATIONSTATUS where ALLOCATIONSTATUS_ID = ? ";
	}

	/**
	 * @return the statement locking a record and reading its update info.
	 */
	private static String getLockAndGetUpdateInfo()
	{
		// FOR UPDATE locks the row while SYSTEMUSER_ID and TIMESTAMP are read.
		return " select SYSTEMUSER_ID, TIMESTAMP from ALLOCATIONSTATUS where ALLOCATIONSTATUS_ID = ? for update ";
	}

}
