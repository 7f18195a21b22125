/*
 * Maps allocation rows of BACKORDERALLOCATIONWOL to BackOrderAllocationWOL objects and back, and
 * answers the quantity, sequence and lookup queries about them. Every read goes through the SELECT
 * layout, which is turned into a row array and handed to fill. Every write builds its parameters
 * with values, so the column order in COLUMNS, SELECT, CREATE, STORE, values and fill must stay
 * the same. Each write stamps the row with the acting user and the current time rather than with
 * the object's own audit fields.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.isYes;
import static obvatia.dal.SqlRows.longs;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;
import static obvatia.dal.SqlRows.yn;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.BackOrderAllocationWOL;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderWOL;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the allocations of incoming stock to back orders (table
 * BACKORDERALLOCATIONWOL): a quantity of a replenishment work order line or of a supplier delivery
 * order line, allocated to the back order of a work order line, numbered per back order, made by a
 * back order execution (of a running number group); run flag 0 marks a soft reservation.
 */
@Repository
public class PDBackOrderAllocationWOL extends PersistenceDelegate<BackOrderAllocationWOL> implements IPDBackOrderAllocationWOL
{
	/**
	 * Twelve columns, excluding the ID; CREATE, STORE, values and fill all depend on this order.
	 */
	private static final String COLUMNS = "BACKORDERWOL_ID, BACKORDEREXECUTIONWOL_ID, RUNNINGNUMBERGROUP_ID, WORKORDERLINE_ID, SDORDER_ID, SDORDERLINE_ID, "
			+ "SEQUENCENUMBER, QUANTITY, RUNFLAG, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Replacing ", " with ", BOA." qualifies every column, giving 13 selected columns with the ID
	 * first, which matches the indices that fill reads.
	 */
	private static final String SELECT = "select BOA.BACKORDERALLOCATIONWOL_ID, BOA." + COLUMNS.replace(", ", ", BOA.") + " from BACKORDERALLOCATIONWOL BOA ";

	public PDBackOrderAllocationWOL()
	{
		// Thirteen placeholders: the ID followed by the twelve COLUMNS.
		CREATE = "insert into BACKORDERALLOCATIONWOL (BACKORDERALLOCATIONWOL_ID, " + COLUMNS + ") values (" + getParams(13) + ")";
		// Turns "A, B" into "A = ?, B = ?", so the ID is the thirteenth placeholder; store appends
		// it last.
		STORE = "update BACKORDERALLOCATIONWOL set " + COLUMNS.replace(", ", " = ?, ") + " = ? where BACKORDERALLOCATIONWOL_ID = ?";
		LOAD = SELECT + "where BOA.BACKORDERALLOCATIONWOL_ID = ?";
		REMOVE = "delete from BACKORDERALLOCATIONWOL where BACKORDERALLOCATIONWOL_ID = ?";
		TABLENAME = "BACKORDERALLOCATIONWOL";
		TABLENAME_ID = "BACKORDERALLOCATIONWOL_ID";
	}

	/**
	 * A missing referenced object yields 0, so values can pass it to fk in the same way as the
	 * plain ID fields.
	 */
	private static long id(PersistentObject po)
	{
		return po == null ? 0 : po.getID();
	}

	/**
	 * Returns the twelve values in COLUMNS order; the last two are the given user ID and now(),
	 * not the object's own stored user and timestamp.
	 */
	private static Object[] values(BackOrderAllocationWOL a, long sysUserID)
	{
		return new Object[] { fk(id(a.getBackOrderWOL())), fk(id(a.getBackOrderExecutionWOL())), fk(a.getRunningNumberGroupID()), fk(id(a.getWorkOrderLine())),
				fk(a.getSdOrderID()), fk(a.getSdOrderLineID()), a.getSequenceNumber(), a.getQuantity(), a.getRunFlag(), yn(a.isActive()), sysUserID, now() };
	}

	/**
	 * Reads the 13 SELECT columns in order starting at r[0]; getCollection and select both build
	 * their arrays in this layout.
	 */
	private static BackOrderAllocationWOL fill(Object[] r, BackOrderAllocationWOL a)
	{
		int i = 0;
		a.setID(toLong(r[i++]));
		// The index is read twice, once for the null check and once for the value, so it is
		// advanced on its own line; a NULL foreign key leaves the reference null instead of
		// creating an object with ID 0.
		a.setBackOrderWOL(r[i] == null ? null : new BackOrderWOL(toLong(r[i])));
		i++;
		a.setBackOrderExecutionWOL(r[i] == null ? null : new BackOrderExecutionWOL(toLong(r[i])));
		i++;
		a.setRunningNumberGroupID(toLong(r[i++]));
		a.setWorkOrderLine(r[i] == null ? null : new WorkOrderLine(toLong(r[i])));
		i++;
		a.setSdOrderID(toLong(r[i++]));
		a.setSdOrderLineID(toLong(r[i++]));
		a.setSequenceNumber(toInt(r[i++]));
		a.setQuantity(toInt(r[i++]));
		a.setRunFlag(toInt(r[i++]));
		a.setActive(isYes(r[i++]));
		a.setSystemUserID(toLong(r[i++]));
		a.setTimestamp(toTimestamp(r[i++]));
		return a;
	}

	/**
	 * The where text must begin with "where" and supply its own ordering; params are bound
	 * positionally by rows.
	 */
	private static ArrayList<BackOrderAllocationWOL> select(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<BackOrderAllocationWOL> list = new ArrayList<BackOrderAllocationWOL>();
		for (Object[] r : rows(SELECT + where, params))
			list.add(fill(r, new BackOrderAllocationWOL()));
		return list;
	}

	@Override
	public long create(PreparedStatement stmt, BackOrderAllocationWOL a, long sysUserID) throws Exception
	{
		// The ID comes from the SEQ_BACKORDERALLOCATIONWOL sequence and is bound first, ahead of
		// the twelve values, to match CREATE.
		long id = getSequenceNextVal("SEQ_BACKORDERALLOCATIONWOL");
		Object[] v = values(a, sysUserID);
		Object[] p = new Object[v.length + 1];
		p[0] = id;
		System.arraycopy(v, 0, p, 1, v.length);
		DbUtils.bind(stmt, p);
		stmt.execute();
		// The ID is set only after the insert has executed, so a failed insert leaves the object
		// unchanged.
		a.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BackOrderAllocationWOL a, long sysUserID) throws Exception
	{
		Object[] v = values(a, sysUserID);
		Object[] p = new Object[v.length + 1];
		System.arraycopy(v, 0, p, 0, v.length);
		p[v.length] = a.getID();
		DbUtils.bind(stmt, p);
		// No updated row means the ID does not exist; this is reported as NO_DATA_FOUND instead of
		// being ignored.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BackOrderAllocationWOL a) throws Exception
	{
		// The ID is bound to LOAD through rows; an ID with no row raises NO_DATA_FOUND.
		List<Object[]> r = rows(LOAD, a.getID());
		if (r.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(r.get(0), a);
	}

	@Override
	public ArrayList<BackOrderAllocationWOL> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<BackOrderAllocationWOL> list = new ArrayList<BackOrderAllocationWOL>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows are ordered by back order and then by sequence number, so each back order's
			// allocations arrive in the order they were numbered.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by BOA.BACKORDERWOL_ID, BOA.SEQUENCENUMBER");
			// Variables are bound only when the criteria produced a where clause; otherwise the
			// statement has no placeholders.
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The 13 JDBC columns, which are 1-based, are copied into a 0-based array so that
				// the same fill serves both this method and rows.
				Object[] r = new Object[13];
				for (int i = 0; i < r.length; i++)
					r[i] = rs.getObject(i + 1);
				list.add(fill(r, new BackOrderAllocationWOL()));
			}
		}
		catch (Exception e)
		{
			// Whatever the handler does, the finally block closes the result set and statement,
			// and the list built so far is returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only these six properties can appear in selection criteria; any other name throws
		// IllegalArgumentException.
		switch (property)
		{
			case "backOrderWOL":
				return "BOA.BACKORDERWOL_ID";
			case "backOrderExecutionWOL":
				return "BOA.BACKORDEREXECUTIONWOL_ID";
			case "runningNumberGroupID":
				return "BOA.RUNNINGNUMBERGROUP_ID";
			case "workOrderLine":
				return "BOA.WORKORDERLINE_ID";
			case "runFlag":
				return "BOA.RUNFLAG";
			case "active":
				return "BOA.ACTIVE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The active quantity allocated to the back order with the run flag. */
	@Override
	public int getQtyAllocatedForBackOrderWOL(long backOrderWOLID, int runFlag) throws ServerArchipelException
	{
		// nvl gives 0 when nothing matches; for example, active rows of 5 and 3 under the flag
		// give 8.
		return (int) firstLong("select nvl(sum(QUANTITY), 0) from BACKORDERALLOCATIONWOL where BACKORDERWOL_ID = ? and RUNFLAG = ? and ACTIVE = 'Y'",
				backOrderWOLID, runFlag);
	}

	/** Per line of the (replenishment) work order that has allocations, the quantity allocated from it, by line. */
	@Override
	public ArrayList<Long> getAllocatedQuantityForWOL(long woID, boolean active) throws ServerArchipelException
	{
		// Lines without allocations produce no entry, so the list holds only lines that have
		// allocations, in ascending line ID order.
		return longs("select sum(BOA.QUANTITY) from BACKORDERALLOCATIONWOL BOA, WORKORDERLINE WOL where WOL.WORKORDERLINE_ID = BOA.WORKORDERLINE_ID "
				+ "and WOL.WORKORDER_ID = ? and BOA.ACTIVE = ? group by WOL.WORKORDERLINE_ID order by WOL.WORKORDERLINE_ID", woID, yn(active));
	}

	/** The sequence number the next allocation of the back order gets (1 for the first). */
	@Override
	public int getNextBOAllocationSequence(long backOrderWOLID) throws ServerArchipelException
	{
		// Computes max plus 1 rather than counting rows; for example, existing numbers 1, 2 and 4
		// give 5.
		return (int) firstLong("select nvl(max(SEQUENCENUMBER), 0) + 1 from BACKORDERALLOCATIONWOL where BACKORDERWOL_ID = ?", backOrderWOLID);
	}

	/** The allocations of the criteria, for the back order execution (with the allocated work order line). */
	@Override
	public ArrayList<BackOrderAllocationWOL> getCollectionForBOE(SelectionCriteria selection) throws ServerArchipelException
	{
		return getCollection(selection);
	}

	/** The allocation of the back order made in the running number group with the active state; 0 when none. */
	@Override
	public long getBOAllocationWOLForExecutionSRGUnique(long backOrderWOLID, long runningNumberGroupID, boolean active) throws ServerArchipelException
	{
		// If several rows match, min returns the lowest ID.
		return firstLong("select min(BACKORDERALLOCATIONWOL_ID) from BACKORDERALLOCATIONWOL where BACKORDERWOL_ID = ? and RUNNINGNUMBERGROUP_ID = ? and ACTIVE = ?",
				backOrderWOLID, runningNumberGroupID, yn(active));
	}

	@Override
	public void updateBOAllocationWOLQuantity(long backOrderAllocationWOLID, int quantity) throws ServerArchipelException
	{
		// Changes only the quantity and the audit stamp; every other column of the row is left as
		// it is.
		execute("update BACKORDERALLOCATIONWOL set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERALLOCATIONWOL_ID = ?", quantity, getSysUserID(), now(),
				backOrderAllocationWOLID);
	}

	@Override
	public void removeAllocationsForBackOrderExecutionWOL(long backOrderExecutionWOLID) throws ServerArchipelException
	{
		// Removes every allocation of the execution, active or not, and whatever its run flag.
		execute("delete from BACKORDERALLOCATIONWOL where BACKORDEREXECUTIONWOL_ID = ?", backOrderExecutionWOLID);
	}

	@Override
	public ArrayList<BackOrderAllocationWOL> getBOAllocationWOLForSDOrder(long sdOrderID) throws ServerArchipelException
	{
		// Ordered by delivery order line, then by back order and sequence.
		return select("where BOA.SDORDER_ID = ? order by BOA.SDORDERLINE_ID, BOA.BACKORDERWOL_ID, BOA.SEQUENCENUMBER", sdOrderID);
	}

	@Override
	public ArrayList<BackOrderAllocationWOL> getBOAllocationWOLForSDOrderLine(long sdOrderLineID) throws ServerArchipelException
	{
		return select("where BOA.SDORDERLINE_ID = ? order by BOA.BACKORDERWOL_ID, BOA.SEQUENCENUMBER", sdOrderLineID);
	}
}
