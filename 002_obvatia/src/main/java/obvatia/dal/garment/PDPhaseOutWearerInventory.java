/*
 * Maps phased-out wearer inventory records between PhaseOutWearerInventory objects and the
 * PHASEOUTWEARERINVENTORY table. The constructor builds the SQL that the PersistenceDelegate base
 * runs. create, store and loadInfo fill that SQL through bind and fill, which share one column
 * order: id, phase-in inventory, size conversion, system user, timestamp. Collection and
 * conversion queries reuse the SELECT layout so that fill can read each result the same way. The
 * start-date lookup and the delete go through the SqlRows helper or a prepared update, and errors
 * in these helpers are passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for wearer inventories phased out by a product conversion (table
 * PHASEOUTWEARERINVENTORY): the id is the one of the phased-out wearer inventory, with the
 * inventory that replaces it and the size conversion applied.
 */
@Repository
public class PDPhaseOutWearerInventory extends PersistenceDelegate<PhaseOutWearerInventory> implements IPDPhaseOutWearerInventory
{
	/**
	 * The two link columns shared by CREATE, STORE and SELECT; their order must match the order in
	 * which bind sets them and fill reads them.
	 */
	private static final String COLUMNS = "PHASEINWEARERINVENTORY_ID, PRODUCTCONVERSIONSIZE_ID";

	/**
	 * The replace call prefixes every column after the first with the POWI alias, giving
	 * POWI.PHASEINWEARERINVENTORY_ID, POWI.PRODUCTCONVERSIONSIZE_ID; fill reads the five columns
	 * by position.
	 */
	private static final String SELECT = "select POWI.PHASEOUTWEARERINVENTORY_ID, POWI." + COLUMNS.replace(", ", ", POWI.") + ", POWI.SYSTEMUSER_ID, POWI.TIMESTAMP from PHASEOUTWEARERINVENTORY POWI ";

	public PDPhaseOutWearerInventory()
	{
		// Five placeholders: the id, the two COLUMNS, the system user and the timestamp. create
		// binds the id at 1 and bind fills 2 to 5.
		CREATE = "insert into PHASEOUTWEARERINVENTORY (PHASEOUTWEARERINVENTORY_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		// Turns COLUMNS into PHASEINWEARERINVENTORY_ID = ?, PRODUCTCONVERSIONSIZE_ID = ?; bind
		// fills parameters 1 to 4 and store puts the id in 5.
		STORE = "update PHASEOUTWEARERINVENTORY set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PHASEOUTWEARERINVENTORY_ID = ?";
		LOAD = SELECT + "where POWI.PHASEOUTWEARERINVENTORY_ID = ?";
		REMOVE = "delete from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = ?";
		TABLENAME = "PHASEOUTWEARERINVENTORY";
		TABLENAME_ID = "PHASEOUTWEARERINVENTORY_ID";
	}

	/**
	 * Sets both links, the system user and the current time starting at index i, and returns the
	 * next free index so create (from 2) and store (from 1) can add the id. A missing link, or one
	 * with an id of 0 or less, is written as SQL NULL.
	 */
	private int bind(PreparedStatement stmt, int i, PhaseOutWearerInventory o, long sysUserID) throws SQLException
	{
		if (o.getPhaseInWearerInventory() == null || o.getPhaseInWearerInventory().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getPhaseInWearerInventory().getID());
		if (o.getProductConversionSize() == null || o.getProductConversionSize().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getProductConversionSize().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * wasNull after each getLong turns a NULL link back into null rather than an object with id 0,
	 * mirroring how bind writes it.
	 */
	private static void fill(ResultSet rs, PhaseOutWearerInventory o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		o.setPhaseInWearerInventory(rs.wasNull() ? null : new WearerInventory(id));
		id = rs.getLong(i++);
		o.setProductConversionSize(rs.wasNull() ? null : new ProductConversionSize(id));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, PhaseOutWearerInventory o, long sysUserID) throws Exception
	{
		// the row takes the id of the phased-out wearer inventory
		long id = o.getID();
		// No id is generated here, so the caller must set the object's id to the phased-out
		// inventory's id before calling.
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PhaseOutWearerInventory o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row means the id does not exist; this is reported as an SQLException carrying
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PhaseOutWearerInventory o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// An id with no row raises the NO_DATA_FOUND SQLException instead of leaving the
			// object unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, o);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<PhaseOutWearerInventory> select(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		// A null criteria or a blank clause selects every row; the 'where 0 = 0' prefix lets an
		// optional condition be appended with 'and'.
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<PhaseOutWearerInventory> list = new ArrayList<PhaseOutWearerInventory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by POWI.PHASEOUTWEARERINVENTORY_ID");
			// Variables are bound only when a clause was built, because without one the statement
			// has no placeholders.
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PhaseOutWearerInventory o = new PhaseOutWearerInventory();
				fill(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// If handle returns, the rows read before the error are returned.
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
		// Maps criteria property names to aliased columns for getSQLWhere; any other name throws
		// IllegalArgumentException.
		switch (property)
		{
			case "phaseInWearerInventory":
				return "POWI.PHASEINWEARERINVENTORY_ID";
			case "productConversionSize":
				return "POWI.PRODUCTCONVERSIONSIZE_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The phase-outs of the product conversion (through its size conversions). */
	@Override
	public ArrayList<PhaseOutWearerInventory> getAllForProductConversion(long productConversionId) throws ServerArchipelException
	{
		// The subquery yields every size conversion of the conversion, so phase-outs of all its
		// sizes come back in id order.
		return selectBound("POWI.PRODUCTCONVERSIONSIZE_ID in (select PCS.PRODUCTCONVERSIONSIZE_ID from PRODUCTCONVERSIONSIZE PCS where PCS.PRODUCTCONVERSION_ID = ?) "
				+ "order by POWI.PHASEOUTWEARERINVENTORY_ID", productConversionId);
	}

	/** Start date of the product conversion, null when unknown. */
	@Override
	public java.sql.Date getStartDateFromProductConversion(long productConversionId) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows("select STARTDATE from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ?", productConversionId);
		// Converts the first value to a java.sql.Date through its millisecond time; no row or a
		// NULL STARTDATE gives null.
		return r.isEmpty() || r.get(0)[0] == null ? null : new java.sql.Date(((java.util.Date) r.get(0)[0]).getTime());
	}

	/** Removes the conversion's phase-outs of the wearer inventories of the wearer moved (its id). */
	@Override
	public void deleteWIforPhaseOutProductMoveWearer(long productConversionId, long wearerId) throws ServerArchipelException
	{
		// Both conditions must hold: the size conversion belongs to the conversion, and the
		// phase-out id, which is a wearer inventory id, belongs to an employment of the wearer.
		update("delete from PHASEOUTWEARERINVENTORY where PRODUCTCONVERSIONSIZE_ID in (select PCS.PRODUCTCONVERSIONSIZE_ID from PRODUCTCONVERSIONSIZE PCS "
				+ "where PCS.PRODUCTCONVERSION_ID = ?) and PHASEOUTWEARERINVENTORY_ID in (select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI join WEAREREMPLOYMENT WE "
				+ "on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID where WE.WEARER_ID = ?)", productConversionId, wearerId);
	}


	private long number(String sql, Object... params) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Returns the number of affected rows, or 0 when handle returns after an error.
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The rows of the condition (SELECT layout) with its values bound. */
	private ArrayList<PhaseOutWearerInventory> selectBound(String condition, Object... params) throws ServerArchipelException
	{
		ArrayList<PhaseOutWearerInventory> list = new ArrayList<PhaseOutWearerInventory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The caller's condition follows 'where' directly and carries its own order by; params
			// are bound in the order of its placeholders.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PhaseOutWearerInventory o = new PhaseOutWearerInventory();
				fill(rs, o);
				list.add(o);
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
		return list;
	}
}
