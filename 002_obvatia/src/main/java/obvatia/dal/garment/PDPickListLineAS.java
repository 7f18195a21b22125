/*
 * Maps active-stock pick list lines to and from PICKLISTLINEAS rows. bind writes and fill reads
 * the same ten data and audit columns after the id, in the order of SELECT, and both the insert
 * and the update use that order. create and store fill the statements they are given, and loadInfo
 * reads one row by id. getCollection appends a where clause built from selection criteria, and
 * getDBColumnByProperty names the column for four selection properties.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListLineAS;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
 * Persistence delegate for the active-stock lines of a pick list (table PICKLISTLINEAS): a product
 * and size to pick from the active stock locations, without a stock reservation.
 */
@Repository
public class PDPickListLineAS extends PersistenceDelegate<PickListLineAS> implements IPDPickListLineAS
{
	private static final String SELECT = "select PLLAS.PICKLISTLINEAS_ID, PLLAS.PICKLIST_ID, PLLAS.PRODUCT_ID, PLLAS.SIZEDEFINITION_ID, PLLAS.STOCKTYPE, PLLAS.LINENUMBER, "
			+ "PLLAS.QTYTOPICK, PLLAS.QTYREQUIRED, PLLAS.CONFIRMEDCOMPLETELY, PLLAS.SYSTEMUSER_ID, PLLAS.TIMESTAMP from PICKLISTLINEAS PLLAS ";

	public PDPickListLineAS()
	{
		// getParams(11) covers the id plus the ten values that bind writes from index 2.
		CREATE = "insert into PICKLISTLINEAS (PICKLISTLINEAS_ID, PICKLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, STOCKTYPE, LINENUMBER, QTYTOPICK, QTYREQUIRED, "
				+ "CONFIRMEDCOMPLETELY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		// Unlike the plain line delegate, this update also rewrites PICKLIST_ID.
		STORE = "update PICKLISTLINEAS set PICKLIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STOCKTYPE = ?, LINENUMBER = ?, QTYTOPICK = ?, QTYREQUIRED = ?, "
				+ "CONFIRMEDCOMPLETELY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINEAS_ID = ?";
		LOAD = SELECT + "where PLLAS.PICKLISTLINEAS_ID = ?";
		REMOVE = "delete from PICKLISTLINEAS where PICKLISTLINEAS_ID = ?";
		TABLENAME = "PICKLISTLINEAS";
		TABLENAME_ID = "PICKLISTLINEAS_ID";
	}

	/**
	 * A missing reference, or one without a positive id, is written as NULL.
	 */
	private static void setId(PreparedStatement stmt, int i, obvatia.bl.PersistentObject po) throws SQLException
	{
		if (po == null || po.getID() <= 0)
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	/**
	 * Returns the index after the timestamp, which is 11 when starting at 1; store uses it for the
	 * id.
	 */
	private int bind(PreparedStatement stmt, int i, PickListLineAS l, long sysUserID) throws SQLException
	{
		setId(stmt, i++, l.getPickList());
		setId(stmt, i++, l.getProduct());
		setId(stmt, i++, l.getSizeDefinition());
		stmt.setInt(i++, l.getStockType());
		stmt.setLong(i++, l.getLineNumber());
		stmt.setInt(i++, l.getQtyToPick());
		stmt.setInt(i++, l.getQtyRequired());
		stmt.setString(i++, l.isConfirmedCompletely() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * wasNull after each foreign key turns a NULL back into a null reference instead of an object
	 * with id 0.
	 */
	private static void fill(ResultSet rs, PickListLineAS l) throws SQLException
	{
		int i = 1;
		l.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		l.setPickList(rs.wasNull() ? null : new PickList(id));
		id = rs.getLong(i++);
		l.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(i++);
		l.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		l.setStockType(rs.getInt(i++));
		l.setLineNumber(rs.getLong(i++));
		l.setQtyToPick(rs.getInt(i++));
		l.setQtyRequired(rs.getInt(i++));
		l.setConfirmedCompletely("Y".equals(rs.getString(i++)));
		l.setSystemUserID(rs.getLong(i++));
		l.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, PickListLineAS l, long sysUserID) throws Exception
	{
		// The id comes from SEQ_PICKLISTLINEAS and is set on the object only after the insert has
		// run.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_PICKLISTLINEAS");
		stmt.setLong(1, id);
		bind(stmt, 2, l, sysUserID);
		stmt.execute();
		l.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickListLineAS l, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, l, sysUserID);
		stmt.setLong(i, l.getID());
		// No updated row means the id is gone, and this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListLineAS l) throws Exception
	{
		stmt.setLong(1, l.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing row is reported as NO_DATA_FOUND instead of leaving the object unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, l);
		}
		finally
		{
			// Only the result set is closed here, since the statement was passed in.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Absent or blank criteria mean no filter.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PickListLineAS> list = new ArrayList<PickListLineAS>();
		try
		{
			// The constant "0 = 0" lets the criteria always be joined with "and", and the sort
			// keeps each list's lines together by line number. Variables are bound only when a
			// where clause was added, so an empty filter binds nothing.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PLLAS.PICKLIST_ID, PLLAS.LINENUMBER");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickListLineAS l = new PickListLineAS();
				fill(rs, l);
				list.add(l);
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

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
			case "pickList":
				return "PLLAS.PICKLIST_ID";
			case "product":
				return "PLLAS.PRODUCT_ID";
			case "sizeDefinition":
				return "PLLAS.SIZEDEFINITION_ID";
			case "lineNumber":
				return "PLLAS.LINENUMBER";
			default:
				// Any other property name fails with IllegalArgumentException.
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
