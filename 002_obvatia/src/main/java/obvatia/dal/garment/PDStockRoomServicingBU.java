/*
 * Reads and writes the stockroomsservicingbu rows that tie a stockroom to a business unit. Each
 * row holds a priority, a purchase flag, a customs declaration flag with an optional customs
 * employee, seven per-weekday logical-day counts and a service-day count. The constructor hands
 * insert, update and delete SQL to the PDPOChild base class, which calls back into create, store
 * and remove with prepared statements. The load methods each take a connection from Transaction
 * and build StockRoomServicingBU objects from query rows. SQL errors go to ExceptionHandlerServer,
 * after which the load methods return null.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoomServicingBU extends PDPOChild<StockRoomServicingBU> implements IPDStockRoomServicingBU
{

	/**
	 * Selects every stockroom serving one business unit (parameter 1), joined to stockroom for its
	 * code, name and service-emblem flag. loadAll may add a stockroom filter and always appends
	 * the priority ordering, so this text must end in an open WHERE clause.
	 */
	private final static String loadAll = "select a.stockroom_id, a.priority, a.businessunit_id, a.systemuser_id, a.timestamp, a.purchasestockroom, b.code, b.name, b.serviceemblem, a.customsdeclaration " +
	",a.customsemployee_id, a.logicaldays_day1 " +
	"  , a.logicaldays_day2 " +
	"  , a.logicaldays_day3 " +
	"  , a.logicaldays_day4 " +
	"  , a.logicaldays_day5 " +
	"  , a.logicaldays_day6 " +
	"  , a.logicaldays_day7" +
		"\t\t,a.servicedays" +
	" from stockroomsservicingbu a, stockroom b where a.businessunit_id = ? and a.stockroom_id = b.stockroom_id ";
	/**
	 * Selects every business unit served by one stockroom (parameter 1), with the unit's code and
	 * description. The left outer join keeps rows without a customs employee, whose employee
	 * columns then come back null.
	 */
	private final static String loadAllBU = "select a.stockroom_id, a.priority, a.businessunit_id, a.systemuser_id, a.timestamp, a.purchasestockroom, b.code, b.description " +
	" , a.customsdeclaration ,a.customsemployee_id, a.logicaldays_day1 " +
	"  , a.logicaldays_day2 " +
	"  , a.logicaldays_day3 " +
	"  , a.logicaldays_day4 " +
	"  , a.logicaldays_day5 " +
	"  , a.logicaldays_day6 " +
	"  , a.logicaldays_day7" +
	", emp.employeenumber, " +
	" emp.name, " +
	" emp.dateinactive," +
		" a.servicedays" +
	" from stockroomsservicingbu a left outer join employee emp on emp.employee_id=a.customsemployee_id, businessunit b " +
	"where a.stockroom_id = ? and a.businessunit_id = b.businessunit_id ";


	public PDStockRoomServicingBU()
	{
		// The insert takes 16 placeholders: six key and audit columns, customs declaration and
		// employee, seven weekday counts and servicedays. The update has 14 SET values followed by
		// stockroom_id and businessunit_id, the order in which store binds them. The delete keys
		// on the same two columns.
		super
			(
					new StringBuilder("insert into STOCKROOMSSERVICINGBU (stockroom_id, priority, businessunit_id, systemuser_id, timestamp, purchasestockroom, customsdeclaration "
							+ ", customsemployee_id, "
							+ " logicaldays_day1 "
							+ "  ,  logicaldays_day2 "
							+ "  ,  logicaldays_day3 "
							+ "  ,  logicaldays_day4 "
							+ "  ,  logicaldays_day5 "
							+ "  ,  logicaldays_day6 "
							+ "  ,  logicaldays_day7\t "
							+ ", servicedays"
							+ " )").append
							(
									" values ( "
							).append(getParams(16)).append(")").toString()
							,
							"update STOCKROOMSSERVICINGBU set priority = ?, systemuser_id = ?, timestamp = ?, purchasestockroom = ? "
							+ ", customsdeclaration = ? "
							+ " , customsemployee_id = ? "
							+ ",  logicaldays_day1 = ? "
							+ " ,  logicaldays_day2 = ? "
							+ " ,  logicaldays_day3 = ? "
							+ " ,  logicaldays_day4 = ? "
							+ " ,  logicaldays_day5 = ? "
							+ " ,  logicaldays_day6 = ? "
							+ " ,  logicaldays_day7 = ? "
							+ ",  servicedays = ? "
							+ " where stockroom_id = ? and businessunit_id = ? ",
							"delete from STOCKROOMSSERVICINGBU where stockroom_id = ? and businessunit_id = ?"
					);
		// Clears every stockroom link of one business unit in a single statement.
		REMOVE_ALL = "delete from STOCKROOMSSERVICINGBU where businessunit_id = ?";
	}

	/**
	 * Returns the StockRoomServicingBU objects of the given business unit.
	 */
	@Override
	public ArrayList loadAll
	(
		long parentID
	) throws ServerArchipelException
	{
        // No preferred stockroom (-1), so all rows come back in stored priority order.
        return loadAll(parentID, false, false, -1, true);
    }

    @Override
    public ArrayList loadAllForEmblems(long parentID) throws ServerArchipelException {
        return loadAllForEmblems(parentID, -1, true);
    }

    @Override
    public ArrayList loadAllForEmblems(long parentID, long preferredStockRoomId, boolean useStockRoomPriority) throws ServerArchipelException {
        // Keeps only stockrooms flagged as service emblems. The preferred stockroom is handled as
        // in the five-argument loadAll.
        return loadAll(parentID, false, true, preferredStockRoomId, useStockRoomPriority);
    }

    @Override
    public ArrayList loadAllForReservation(long parentID, boolean justFirstRecord, boolean onlyServiceEmblems, long prefferedStockRoomId, boolean useStockRoomPriority) throws ServerArchipelException {
        return loadAll(parentID, justFirstRecord, onlyServiceEmblems, prefferedStockRoomId, useStockRoomPriority);
    }

    @Override
    public ArrayList loadAll(long parentID, boolean justFirstRecord) throws ServerArchipelException
    {
        return loadAll(parentID, justFirstRecord, false, -1, true);
    }

    /**
     * Shared loader for the overloads. preferredStockRoomId of -1 means no preference. With a
     * preference and useStockRoomPriority false, only that stockroom is fetched, its priority is
     * forced to 1 and reading stops at the first kept row. With a preference and
     * useStockRoomPriority true, all rows are read and the preferred one is moved to the front.
     * justFirstRecord stops after the first kept row. Returns an empty list when nothing matches.
     */
    public ArrayList loadAll(long parentID, boolean justFirstRecord, boolean onlyServiceEmblems, long preferredStockRoomId, boolean useStockRoomPriority) throws ServerArchipelException {
		/**
		 * Get the connection
		 */
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList objectList;
		String orderBy=" order by a.priority ";
		String sqlStatement = loadAll;
		/**
		 * Do the operations
		 */
		try
		{
			/**
			 * Load all sub-elements ordered by priority
			 */
			if(preferredStockRoomId!=-1&&!useStockRoomPriority){
			// The filter must go in before the ORDER BY is appended, or the SQL would be
			// malformed.
			sqlStatement+=" and a.stockroom_id = ? ";
			}
			sqlStatement+=orderBy;
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1,parentID);
			// The second placeholder exists only under the same condition that added the filter,
			// so both checks must stay identical.
			if(preferredStockRoomId!=-1&&!useStockRoomPriority){
			stmtLoadAll.setLong(2,preferredStockRoomId);
			}
			rs = stmtLoadAll.executeQuery();

			/**
			 * For each row in returned result, create a returned object
			 */
			objectList = new ArrayList();
			// Position of the preferred stockroom in the list; stays -1 when it is absent or
			// already has priority 1 or lower.
			int indxHighPrior=-1;
            int index = 0;
			while (rs.next())
			{
				StockRoomServicingBU bua = new StockRoomServicingBU(rs.getLong(1));
				// With a single forced stockroom, its stored priority is ignored and reported as
				// 1.
				if (preferredStockRoomId != -1 && !useStockRoomPriority) {
					bua.setPriority(1);
				} else {
					bua.setPriority(rs.getInt(2));
				}
				bua.setBusinessUnit(new BusinessUnit(parentID));
				bua.setSystemUserID(rs.getLong(4));
				bua.setTimestamp(rs.getTimestamp(5));
				// Flags are stored as "Y"/"N" strings; any value other than "Y" reads as false.
				bua.setPurchaseStockroom(rs.getString(6).equals("Y"));
				bua.setCode(rs.getString(7));
				bua.setName(rs.getString(8));
				bua.setServiceEmblem(rs.getString(9).equals("Y"));
				// Columns from 10 on are read through a running index, so their order must match
				// the select list of loadAll.
				index = 10;
				bua.setCustomsDeclaration("Y".equals(rs.getString(index++)));
				long customsemployeeId = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull decides whether a customs employee
				// exists; only its ID is filled in.
				if (!rs.wasNull()) {
					bua.setCustomsEmployee(new Employee(customsemployeeId));
				}
				bua.setLogicalDaysDay1(rs.getInt(index++));
				bua.setLogicalDaysDay2(rs.getInt(index++));
				bua.setLogicalDaysDay3(rs.getInt(index++));
				bua.setLogicalDaysDay4(rs.getInt(index++));
				bua.setLogicalDaysDay5(rs.getInt(index++));
				bua.setLogicalDaysDay6(rs.getInt(index++));
				bua.setLogicalDaysDay7(rs.getInt(index++));
				bua.setServiceDays(rs.getInt(index++));
				// Equivalent to keeping every row unless onlyServiceEmblems is set, in which case
				// only service-emblem rows are kept.
				if (onlyServiceEmblems && bua.isServiceEmblem() || !onlyServiceEmblems) {
					objectList.add(bua);
				}
				// Stops after the first row added, not the first row read. With onlyServiceEmblems
				// set, rows that are not service emblems are skipped and reading goes on.
				if (!objectList.isEmpty() && (justFirstRecord || preferredStockRoomId != -1 && !useStockRoomPriority)) {
					break;
				}
			}
			// Move the preferred stockroom to the top and renumber the priorities
			if(preferredStockRoomId!=-1&&useStockRoomPriority){
				// Only moves the preferred stockroom when its stored priority is above 1. Example:
				// priorities A=1, B=2, C=3 with C preferred give the order C, A, B with priorities
				// 1, 2, 3. If A were preferred, nothing changes and stored priorities are kept.
				for(int i=0;i<objectList.size();i++){
					StockRoomServicingBU sr=(StockRoomServicingBU)objectList.get(i);
					if(preferredStockRoomId==sr.getID()){
						if(sr.getPriority()>1){
							indxHighPrior=i;
							break;
						}
					}
				}
				if(indxHighPrior>-1){
				StockRoomServicingBU sr=(StockRoomServicingBU)objectList.get(indxHighPrior);
				objectList.remove(indxHighPrior);
				objectList.add(0,sr);
				// After the move, every row is renumbered 1..n by list position, so gaps or
				// duplicates in the stored priorities disappear from the result.
				for(int i=0;i<objectList.size();i++){
					StockRoomServicingBU srReorderd=(StockRoomServicingBU)objectList.get(i);
					srReorderd.setPriority(i+1);
				}
				}
			}

			return objectList;

		}
		catch (SQLException sqle)
		{
			// A null return happens only if the handler returns instead of throwing; callers then
			// get null rather than an empty list.
			ExceptionHandlerServer.handle(sqle);
			return null;
		}finally{
			try
			{
				// The result set is closed before its statement; a failure while closing goes to
				// the handler and does not replace the return value.
				DbUtils.close(rs);
				if (stmtLoadAll != null) { stmtLoadAll.close(); }
			}
			catch (SQLException sqle)
			{
				ExceptionHandlerServer.handle(sqle);
			}
		}
    }

	/**
	 * Intentionally empty.
	 */
	@Override
	public void load(StockRoomServicingBU obj) throws ServerArchipelException {
	}

	/**
	 * The create method
	 */
	@Override
	protected long create
	(
		PreparedStatement stmt,
		long parentID,
		StockRoomServicingBU po,
		long sysUserID
	) throws SQLException
	{
		// Builds the row from the object: the stockroom ID is the object's ID, the business unit
		// comes from parentID, and the timestamp is the current server time rather than the
		// object's own timestamp.
		StockRoomServicingBU bua = po;
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1,bua.getID());
		stmt.setInt(2,bua.getPriority());
		stmt.setLong(3,parentID);
		stmt.setLong(4,sysUserID);
		stmt.setTimestamp(5,sysDate);
		stmt.setString(6,bua.isPurchaseStockroom() ? "Y" : "N");
		// From position 7 a running index binds columns, so the sequence must follow the insert
		// column list in the constructor.
		int index = 7;
		stmt.setString(index++, bua.isCustomsDeclaration() ? "Y" : "N");
		if (bua.getCustomsEmployee() != null) {
			stmt.setLong(index++, bua.getCustomsEmployee().getID());
		} else {
			// A missing customs employee is stored as SQL NULL, which the loaders detect with
			// wasNull.
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, bua.getLogicalDaysDay1());
		stmt.setLong(index++, bua.getLogicalDaysDay2());
		stmt.setLong(index++, bua.getLogicalDaysDay3());
		stmt.setLong(index++, bua.getLogicalDaysDay4());
		stmt.setLong(index++, bua.getLogicalDaysDay5());
		stmt.setLong(index++, bua.getLogicalDaysDay6());
		stmt.setLong(index++, bua.getLogicalDaysDay7());
		stmt.setLong(index++, bua.getServiceDays());
		stmt.execute();
		// The stockroom ID, not a generated key, is returned as the new row's ID.
		return bua.getID();
	}

	/**
	 * The store method
	 */
	@Override
	protected void store
	(
		PreparedStatement stmt,
		long parentID,
		StockRoomServicingBU po,
		long sysUserID
	) throws SQLException
	{
		StockRoomServicingBU bua = po;
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		// Binds the 14 SET values in update order, then stockroom_id and businessunit_id for the
		// WHERE clause.
		int index = 1;
		stmt.setInt(index++,bua.getPriority());
		stmt.setLong(index++,sysUserID);
		stmt.setTimestamp(index++,sysDate);
		stmt.setString(index++,bua.isPurchaseStockroom() ? "Y" : "N");
		stmt.setString(index++, bua.isCustomsDeclaration() ? "Y" : "N");
		if (bua.getCustomsEmployee() != null) {
			stmt.setLong(index++, bua.getCustomsEmployee().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, bua.getLogicalDaysDay1());
		stmt.setLong(index++, bua.getLogicalDaysDay2());
		stmt.setLong(index++, bua.getLogicalDaysDay3());
		stmt.setLong(index++, bua.getLogicalDaysDay4());
		stmt.setLong(index++, bua.getLogicalDaysDay5());
		stmt.setLong(index++, bua.getLogicalDaysDay6());
		stmt.setLong(index++, bua.getLogicalDaysDay7());
		stmt.setLong(index++, bua.getServiceDays());
		stmt.setLong(index++, po.getID());
		stmt.setLong(index++,parentID);
		int rows = stmt.executeUpdate();
		// An update that matches no row, such as one already deleted, is reported as NO_DATA_FOUND
		// so the caller sees a failed store.
		if (rows == 0) {throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);}
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		StockRoomServicingBU bua = (StockRoomServicingBU)po;
		StringBuilder sb = new StringBuilder("StockRoomServicingBU ");
		sb.append(bua.toString());
		return sb.toString();
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		StockRoomServicingBU bua = (StockRoomServicingBU)po;
		// The parent of a row is its business unit; this ID feeds parentID into create, store and
		// remove.
		return bua.getBusinessUnit().getID();
	}

	/**
	 * Remove stockroomsservicingbu by stockroomID in this case
	 */
	@Override
	public void removeStockRoomServicingBU(long parentID, long stockroomID) throws ServerArchipelException
	{

		/**
		 * Get the connection
		 */
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		/**
		 * Do the delete
		 */
		try
		{
			// REMOVE is the delete statement from the constructor; the stockroom is bound first to
			// match its WHERE clause.
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1,stockroomID);
			stmt.setLong(2,parentID);
			int rows = stmt.executeUpdate();
			// Deleting a link that does not exist raises NO_DATA_FOUND, which the catch below
			// passes to the handler.
			if (rows == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		}catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}finally{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * remove method. This method override much of the base class method
	 */
	@Override
	protected void remove
	(
		PreparedStatement stmt
		,long parentID
		,StockRoomServicingBU po
	) throws SQLException
	{
		// Unlike removeStockRoomServicingBU, no row count is checked, so deleting a missing row
		// passes silently.
		stmt.setLong(1, po.getID());
		stmt.setLong(2, parentID);
		stmt.execute();
	}


	@Override
	public ArrayList loadAllBU(long stockroomID) throws ServerArchipelException
	{
		/**
		 * Get the connection
		 */
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		/**
		 * Do the operations
		 */
		try
		{
			/**
			 * Load all business units serviced by the stockroom
			 */
			stmtLoadAll = con.prepareStatement(loadAllBU);
			stmtLoadAll.setLong(1,stockroomID);
			rs = stmtLoadAll.executeQuery();

			/**
			 * For each row in returned result, create a returned object
			 */
			ArrayList objectList = new ArrayList();
			while (rs.next())
			{
				StockRoomServicingBU bua = new StockRoomServicingBU(rs.getLong(1));
				bua.setPriority(rs.getInt(2));
				// Column 3 is the row's own businessunit_id, unlike loadAll, which reuses the
				// parent ID it was given.
				bua.setBusinessUnit(new BusinessUnit(rs.getLong(3)));
				bua.setSystemUserID(rs.getLong(4));
				bua.setTimestamp(rs.getTimestamp(5));
				bua.setPurchaseStockroom(rs.getString(6).equals("Y"));
				bua.getBusinessUnit().setCode(rs.getString(7));
				bua.getBusinessUnit().setDescription(rs.getString(8));
				// Columns from 9 on are read through a running index that must follow the select
				// list of loadAllBU.
				int index = 9;
				bua.setCustomsDeclaration("Y".equals(rs.getString(index++)));
				long customsemployeeId = rs.getLong(index++);
				if (!rs.wasNull()) {
					bua.setCustomsEmployee(new Employee(customsemployeeId));
				}
				bua.setLogicalDaysDay1(rs.getInt(index++));
				bua.setLogicalDaysDay2(rs.getInt(index++));
				bua.setLogicalDaysDay3(rs.getInt(index++));
				bua.setLogicalDaysDay4(rs.getInt(index++));
				bua.setLogicalDaysDay5(rs.getInt(index++));
				bua.setLogicalDaysDay6(rs.getInt(index++));
				bua.setLogicalDaysDay7(rs.getInt(index++));
				// The three employee columns are filled only when a customs employee ID was
				// present; otherwise the index jumps past them so servicedays is still read from
				// the right column.
				if (bua.getCustomsEmployee() != null) {
					bua.getCustomsEmployee().setEmployeeNumber(rs.getLong(index++));
					bua.getCustomsEmployee().setName(rs.getString(index++));
					bua.getCustomsEmployee().setDateInactive(rs.getDate(index++));
				} else {
					index++;// skip emp number
					index++;// skip name
					index++;// skip inactive day
				}
				bua.setServiceDays(rs.getInt(index++));
				objectList.add(bua);
			}

			return objectList;

		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
			return null;
		}finally{
			try
			{
				DbUtils.close(rs);
				if (stmtLoadAll != null) { stmtLoadAll.close(); }
			}
			catch (SQLException sqle)
			{
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	/**
	 * Answers whether a link exists between the stockroom and the business unit by checking for
	 * any matching row.
	 */
	@Override
	public boolean existsStockRoomServicingBU(long stockRoomID, long processBUID) throws ServerArchipelException
	{
		/**
		 * Get the connection
		 */
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		/**
		 * Do the operations
		 */
		final String sqlStatement =
			"select 1\n" +
			"  from stockroomsservicingbu ssb\n" +
			" where ssb.stockroom_id = ?\n" +
			"   and ssb.businessunit_id = ?";

		try
		{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, processBUID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On any exception, once the handler returns, the method answers true, as if the link
			// existed.
			return true;
		}
		finally
		{
			// Runs on every path, including the early return true, so result set and statement are
			// always closed.
			DbUtils.close(rs, stmt);
		}
		return false;
    }
	
	

    @Override
    public StockRoomServicingBU loadSRBU(long stockRoomID, long buID) throws ServerArchipelException {
		/**
		 * Get the connection
		 */
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        String sqlStatement = "select a.stockroom_id, a.priority, a.businessunit_id, a.systemuser_id, a.timestamp, a.purchasestockroom, b.code, b.name, b.serviceemblem, a.customsdeclaration " +
        	",a.customsemployee_id, a.logicaldays_day1 " +
        	"  , a.logicaldays_day2 " +
        	"  , a.logicaldays_day3 " +
        	"  , a.logicaldays_day4 " +
        	"  , a.logicaldays_day5 " +
        	"  , a.logicaldays_day6 " +
        	"  , a.logicaldays_day7" +
        	"\t\t,a.servicedays, b.podeliveryterm" +
        	" from stockroomsservicingbu a, stockroom b where a.stockroom_id = ? and a.businessunit_id = ? and a.stockroom_id = b.stockroom_id ";
		/**
		 * Do the operations
		 */
		try
		{
			/**
			 * Load the record of the given stockroom and business unit
			 */
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1,stockRoomID);
			stmtLoadAll.setLong(2, buID);
            int index;
            rs = stmtLoadAll.executeQuery();
			/**
			 * Create the returned object from the first row
			 */
            StockRoomServicingBU bua = null;
            // Only the first row is read; extra rows for the same pair are ignored.
            if (rs.next()) {
                // Every column is read through one running index, so the order must match the
                // select list above, ending with podeliveryterm as column 20.
                index = 1;
                bua = new StockRoomServicingBU(rs.getLong(index++));
                bua.setPriority(rs.getInt(index++));
                bua.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                bua.setSystemUserID(rs.getLong(index++));
				bua.setTimestamp(rs.getTimestamp(index++));
                bua.setPurchaseStockroom(rs.getString(index++).equals("Y"));
                bua.setCode(rs.getString(index++));
                bua.setName(rs.getString(index++));
                bua.setServiceEmblem(rs.getString(index++).equals("Y"));
                bua.setCustomsDeclaration("Y".equals(rs.getString(index++)));
                long customsemployeeId = rs.getLong(index++);
                if (!rs.wasNull()) {
                    bua.setCustomsEmployee(new Employee(customsemployeeId));
                }
                bua.setLogicalDaysDay1(rs.getInt(index++));
                bua.setLogicalDaysDay2(rs.getInt(index++));
                bua.setLogicalDaysDay3(rs.getInt(index++));
                bua.setLogicalDaysDay4(rs.getInt(index++));
                bua.setLogicalDaysDay5(rs.getInt(index++));
                bua.setLogicalDaysDay6(rs.getInt(index++));
                bua.setLogicalDaysDay7(rs.getInt(index++));
                bua.setServiceDays(rs.getInt(index++));
                bua.setPoDeliveryTerm(rs.getInt(index++));
            }
            return bua;
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
			return null;
		}finally{
			try
			{
				DbUtils.close(rs);
				if (stmtLoadAll != null) { stmtLoadAll.close(); }
			}
			catch (SQLException sqle)
			{
				ExceptionHandlerServer.handle(sqle);
			}
		}

    }

    @Override
    public int getLogisticalDays(StockRoomServicingBU srbu, int dayNo) throws ServerArchipelException {
        int logisticalDays = 0;
        switch (dayNo) {
            case 1:
                logisticalDays = srbu != null ? srbu.getLogicalDaysDay1() : 0;
                break;
            case 2:
                logisticalDays = srbu != null ? srbu.getLogicalDaysDay2() : 0;
                break;
            case 3:
                logisticalDays = srbu != null ? srbu.getLogicalDaysDay3() : 0;
                break;
            case 4:
                logisticalDays = srbu != null ? srbu.getLogicalDaysDay4() : 0;
                break;
            case 5:
                logisticalDays = srbu != null ? srbu.getLogicalDaysDay5() : 0;
                break;
            case 6:
                logisticalDays = srbu != null ? srbu.getLogicalDaysDay6() : 0;
                break;
            case 7:
                logisticalDays = srbu != null ? srbu.getLogicalDaysDay7() : 0;
                break;
            default:
                break;
        }
        return logisticalDays;
    }

}
