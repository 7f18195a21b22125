/*
 * Maps emblem template prices between EmblemTemplatePrice objects and EMBLEMTEMPLATEPRICE rows,
 * using SQL built once in the constructor from the shared column list. bind fills the fourteen
 * parameters after the key. create binds the generated key before them; store binds the key after
 * them, for its where clause. fill reads rows positionally for loadInfo and for select, which
 * appends criteria conditions to a fixed query. getDBColumnByProperty supplies the aliased columns
 * those conditions may name.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplatePrice;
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
 * Persistence delegate for the prices of emblem templates (table EMBLEMTEMPLATEPRICE): a price of a
 * general price list valid from its start date, with its ratification.
 */
@Repository
public class PDEmblemTemplatePrice extends PersistenceDelegate<EmblemTemplatePrice> implements IPDEmblemTemplatePrice
{
	/**
	 * bind and fill follow this order exactly. Inserting or moving a column here shifts every
	 * parameter and column position after it, and the getParams count must change with it.
	 */
	private static final String COLUMNS = "EMBLEMTEMPLATE_ID, GENERALPRICELIST_ID, PRICE, PRIORITY, STARTDATE, ENDDATE, CREATIONTIMESTAMP, CREATIONUSER_ID, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, VOLUME";

	/**
	 * Each column gets the ETP alias through the replace. The statement ends with a space so
	 * "where ..." can follow.
	 */
	private static final String SELECT = "select ETP.EMBLEMTEMPLATEPRICE_ID, ETP." + COLUMNS.replace(", ", ", ETP.") + ", ETP.SYSTEMUSER_ID, ETP.TIMESTAMP from EMBLEMTEMPLATEPRICE ETP ";

	public PDEmblemTemplatePrice()
	{
		// Fifteen placeholders: the key, the twelve listed columns, and the two audit columns.
		CREATE = "insert into EMBLEMTEMPLATEPRICE (EMBLEMTEMPLATEPRICE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		// Produces "EMBLEMTEMPLATE_ID = ?, ..., VOLUME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?",
		// followed by the key as the fifteenth parameter.
		STORE = "update EMBLEMTEMPLATEPRICE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATEPRICE_ID = ?";
		LOAD = SELECT + "where ETP.EMBLEMTEMPLATEPRICE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATEPRICE where EMBLEMTEMPLATEPRICE_ID = ?";
		TABLENAME = "EMBLEMTEMPLATEPRICE";
		TABLENAME_ID = "EMBLEMTEMPLATEPRICE_ID";
	}

	/**
	 * Returns the position after the last bound value; for a start of 1 that is 15, which store
	 * uses for the key. A null reference, or one whose id is 0 or negative, is stored as NULL. The
	 * audit columns always get the caller's user id and the current time.
	 */
	private int bind(PreparedStatement stmt, int i, EmblemTemplatePrice o, long sysUserID) throws SQLException
	{
		if (o.getEmblemTemplate() == null || o.getEmblemTemplate().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getEmblemTemplate().getID());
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
	 * Positions 1 to 15 match SELECT. wasNull turns a NULL template or price list id into a null
	 * reference, while plain long columns such as the user ids become 0.
	 */
	private static void fill(ResultSet rs, EmblemTemplatePrice o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		o.setEmblemTemplate(rs.wasNull() ? null : new EmblemTemplate(id));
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
	public long create(PreparedStatement stmt, EmblemTemplatePrice o, long sysUserID) throws Exception
	{
		// The object receives the id only once the insert has run without an exception.
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMTEMPLATEPRICE");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmblemTemplatePrice o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// Zero updated rows means the id is unknown. This is reported as SQLException with vendor
		// code NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplatePrice o) throws Exception
	{
		// Binds the id as the single parameter. The result set is closed here; the statement
		// belongs to the caller.
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// Without a row for the id, the object would stay unfilled, so the exception is raised
			// instead.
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
	private ArrayList<EmblemTemplatePrice> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// No criteria, or criteria that yield only blanks, mean no condition and therefore all
		// rows.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<EmblemTemplatePrice> list = new ArrayList<EmblemTemplatePrice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The always-true "0 = 0" lets an optional condition follow with " and ". Results are
			// ordered by emblem template, then start date.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by ETP.EMBLEMTEMPLATE_ID, ETP.STARTDATE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				EmblemTemplatePrice o = new EmblemTemplatePrice();
				fill(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// Should handle return rather than throw, the partially filled list is still returned.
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
		// Maps the three property names usable in criteria. Anything else throws
		// IllegalArgumentException, and null throws NullPointerException.
		switch (property)
		{
			case "emblemTemplate":
				return "ETP.EMBLEMTEMPLATE_ID";
			case "generalPriceList":
				return "ETP.GENERALPRICELIST_ID";
			case "startDate":
				return "ETP.STARTDATE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
