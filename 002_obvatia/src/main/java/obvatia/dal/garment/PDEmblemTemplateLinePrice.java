/*
 * Maps emblem template line prices between EmblemTemplateLinePrice objects and
 * EMBLEMTEMPLATELINEPRICE rows, using SQL that the constructor builds from one column list. bind
 * writes the fourteen values that follow the key, in COLUMNS order. create puts the new id in
 * front of them, and store puts the id after them for its where clause. fill reads the same
 * fifteen columns back by position, both for loadInfo and for the criteria query in select.
 * getDBColumnByProperty turns the property names that criteria may use into aliased columns of
 * that query.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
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
 * Persistence delegate for the prices of emblem template lines (table EMBLEMTEMPLATELINEPRICE): a
 * price of a general price list valid from its start date, with its ratification.
 */
@Repository
public class PDEmblemTemplateLinePrice extends PersistenceDelegate<EmblemTemplateLinePrice> implements IPDEmblemTemplateLinePrice
{
	/**
	 * The order of these columns fixes the parameter order in bind and the read order in fill. A
	 * column added here must be added to both at the same position, and the count passed to
	 * getParams must grow with it.
	 */
	private static final String COLUMNS = "EMBLEMTEMPLATELINE_ID, GENERALPRICELIST_ID, PRICE, PRIORITY, STARTDATE, ENDDATE, CREATIONTIMESTAMP, CREATIONUSER_ID, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, VOLUME";

	/**
	 * Prefixes every column with the ETLP alias, giving "ETLP.EMBLEMTEMPLATELINE_ID,
	 * ETLP.GENERALPRICELIST_ID, ...". The trailing space lets a where clause be appended directly.
	 */
	private static final String SELECT = "select ETLP.EMBLEMTEMPLATELINEPRICE_ID, ETLP." + COLUMNS.replace(", ", ", ETLP.") + ", ETLP.SYSTEMUSER_ID, ETLP.TIMESTAMP from EMBLEMTEMPLATELINEPRICE ETLP ";

	public PDEmblemTemplateLinePrice()
	{
		// Fifteen placeholders: the key, the twelve columns, SYSTEMUSER_ID and TIMESTAMP.
		CREATE = "insert into EMBLEMTEMPLATELINEPRICE (EMBLEMTEMPLATELINEPRICE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		// The replace turns the list into "EMBLEMTEMPLATELINE_ID = ?, ..., VOLUME", and the
		// appended " = ?" completes the last column. That gives fifteen parameters with the key
		// last.
		STORE = "update EMBLEMTEMPLATELINEPRICE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATELINEPRICE_ID = ?";
		LOAD = SELECT + "where ETLP.EMBLEMTEMPLATELINEPRICE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINEPRICE_ID = ?";
		TABLENAME = "EMBLEMTEMPLATELINEPRICE";
		TABLENAME_ID = "EMBLEMTEMPLATELINEPRICE_ID";
	}

	/**
	 * Binds fourteen values starting at position i and returns the next free position, i + 14.
	 * create starts at 2; store starts at 1, where the returned 15 is the key's place. A missing
	 * or non-positive reference id is written as NULL rather than 0. SYSTEMUSER_ID is the caller's
	 * user and TIMESTAMP the current time, whatever the object holds.
	 */
	private int bind(PreparedStatement stmt, int i, EmblemTemplateLinePrice o, long sysUserID) throws SQLException
	{
		if (o.getEmblemTemplateLine() == null || o.getEmblemTemplateLine().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getEmblemTemplateLine().getID());
		if (o.getGeneralPriceList() == null || o.getGeneralPriceList().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getGeneralPriceList().getID());
		stmt.setDouble(i++, o.getPrice());
		stmt.setInt(i++, o.getPriority());
		stmt.setDate(i++, o.getStartDate());
		stmt.setDate(i++, o.getEndDate());
		stmt.setTimestamp(i++, o.getCreationTimestamp());
		stmt.setLong(i++, o.getCreationUserID());
		stmt.setDate(i++, o.getRatificationStartDate());
		stmt.setTimestamp(i++, o.getRatificationTimestamp());
		stmt.setLong(i++, o.getRatificationUserID());
		stmt.setInt(i++, o.getVolume());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * Reads columns 1 to 15 in SELECT order. getLong returns 0 for NULL, so only wasNull tells a
	 * NULL foreign key from an id; a NULL key gives a null reference. Plain long columns such as
	 * the user ids read NULL as 0.
	 */
	private static void fill(ResultSet rs, EmblemTemplateLinePrice o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		o.setEmblemTemplateLine(rs.wasNull() ? null : new EmblemTemplateLine(id));
		id = rs.getLong(i++);
		o.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(id));
		o.setPrice(rs.getDouble(i++));
		o.setPriority(rs.getInt(i++));
		o.setStartDate(rs.getDate(i++));
		o.setEndDate(rs.getDate(i++));
		o.setCreationTimestamp(rs.getTimestamp(i++));
		o.setCreationUserID(rs.getLong(i++));
		o.setRatificationStartDate(rs.getDate(i++));
		o.setRatificationTimestamp(rs.getTimestamp(i++));
		o.setRatificationUserID(rs.getLong(i++));
		o.setVolume(rs.getInt(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, EmblemTemplateLinePrice o, long sysUserID) throws Exception
	{
		// The id is taken before the insert and set on the object only after execute succeeds, so
		// a failed insert leaves the object's id unchanged.
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMTEMPLATELINEPRICE");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmblemTemplateLinePrice o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row means no row has this id. The SQLException carries NO_DATA_FOUND as its
		// vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplateLinePrice o) throws Exception
	{
		// The object's id is the statement's only parameter. fill requires the statement to return
		// the SELECT columns, as LOAD does. Only the result set is closed here; the statement
		// stays with the caller.
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// An unknown id raises an exception instead of leaving the object unfilled.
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
	private ArrayList<EmblemTemplateLinePrice> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null criteria object, or one yielding a blank where text, reads every row.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<EmblemTemplateLinePrice> list = new ArrayList<EmblemTemplateLinePrice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where 0 = 0" is always true, so the optional condition can be appended with " and "
			// in either case. Rows come sorted by template line, then by start date.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by ETLP.EMBLEMTEMPLATELINE_ID, ETLP.STARTDATE");
			// Only criteria that produced a condition have variables to bind.
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				EmblemTemplateLinePrice o = new EmblemTemplateLinePrice();
				fill(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// If handle returns instead of throwing, the rows read before the failure are
			// returned.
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
		// Only these property names can be used in criteria. Any other raises
		// IllegalArgumentException, and a null name raises NullPointerException from the string
		// switch.
		switch (property)
		{
			case "emblemTemplateLine":
				return "ETLP.EMBLEMTEMPLATELINE_ID";
			case "generalPriceList":
				return "ETLP.GENERALPRICELIST_ID";
			case "startDate":
				return "ETLP.STARTDATE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
