/*
 * Reads and writes transport articles for the session's language. Each select built on COLUMNS
 * carries a subquery for the description in the current session language, so its first bound
 * parameter is the language id and the row's own parameters follow. The inherited create, store,
 * loadInfo and remove paths use the statements set in the constructor, while query and
 * getCollection prepare their own selects. Every row is turned into an object by read.
 * Descriptions in all languages are written after the main row and loaded separately through the
 * description helper, which is told its table once after construction.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for TRANSPORTARTICLE (descriptions in TRANSPORTARTICLE_DESC): the carts,
 * containers and bags goods are transported in, with their volume factor and the percentage they
 * may be filled to. One of them is the default (DEFAULTTRANSPORTARTICLE = 'Y'), taken when a
 * standard delivery names none.
 */
@Repository
public class PDTransportArticle extends PersistenceDelegate<TransportArticle> implements IPDTransportArticle
{
	/** Columns in read order; bound: the language of the description. */
	private static final String COLUMNS = "TA.TRANSPORTARTICLE_ID, TA.CODE, TA.VOLUMEFACTOR, TA.MAXFILLPERCENTAGE, TA.SYSTEMUSER_ID, TA.TIMESTAMP, "
			+ "(select D.DESCRIPTION from TRANSPORTARTICLE_DESC D where D.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID and D.LANGUAGE_ID = ?) ";

	/**
	 * Keeps the descriptions of every language in TRANSPORTARTICLE_DESC; it is set by constructor
	 * injection, so it is present when initialize runs.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDTransportArticle(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// The id is the last column here and in STORE, so create and store bind it last; LOAD has
		// two placeholders, the language from COLUMNS first and the id second.
		CREATE = "insert into TRANSPORTARTICLE (CODE, VOLUMEFACTOR, MAXFILLPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP, TRANSPORTARTICLE_ID) values (" + getParams(6) + ")";
		STORE = "update TRANSPORTARTICLE set CODE = ?, VOLUMEFACTOR = ?, MAXFILLPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TRANSPORTARTICLE_ID = ?";
		REMOVE = "delete from TRANSPORTARTICLE where TRANSPORTARTICLE_ID = ?";
		LOAD = "select " + COLUMNS + " from TRANSPORTARTICLE TA where TA.TRANSPORTARTICLE_ID = ?";
	}

	/**
	 * Runs after constructor injection, so the helper is already set when it is pointed at its
	 * description table.
	 */
	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("TRANSPORTARTICLE_DESC");
	}

	/**
	 * The current session language; it fills the first placeholder of every select built on
	 * COLUMNS.
	 */
	private long languageID()
	{
		return getSession().getCurrentLanguage().getID();
	}

	@Override
	public long create(PreparedStatement stmt, TransportArticle ta, long sysUserID) throws Exception
	{
		// The id is set on the object before binding, so the caller's object carries it once
		// create returns, and the descriptions below are keyed by it.
		long id = getTableNextID(Transaction.getConnection(), "TRANSPORTARTICLE");
		ta.setID(id);
		DbUtils.bind(stmt, ta.getCode(), ta.getVolumeFactor(), ta.getMaxFillPercentage(), sysUserID, new Timestamp(System.currentTimeMillis()), id);
		stmt.executeUpdate();
		// Descriptions are written only after the row insert has run, under the new id.
		pdDescriptionObject.storeDescriptions(id, sysUserID, ta.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TransportArticle ta, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, ta.getCode(), ta.getVolumeFactor(), ta.getMaxFillPercentage(), sysUserID, new Timestamp(System.currentTimeMillis()),
				ta.getID());
		// No updated row means no article has this id; this is raised as NO_DATA_FOUND, and the
		// descriptions are then not written.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(ta.getID(), sysUserID, ta.getAllDescriptions());
	}

	/** Reads code .. description of a row selected with COLUMNS. */
	private static void read(ResultSet rs, TransportArticle ta) throws SQLException
	{
		// Column 1, the id, is skipped: loadInfo already has it and the list readers pass it to
		// the constructor.
		ta.setCode(rs.getString(2));
		ta.setVolumeFactor(rs.getDouble(3));
		ta.setMaxFillPercentage(rs.getInt(4));
		ta.setSystemUserID(rs.getLong(5));
		ta.setTimestamp(rs.getTimestamp(6));
		ta.setDescriptionUserLang(rs.getString(7));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TransportArticle ta) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Language first, then the id, in the order their placeholders appear in LOAD.
			DbUtils.bind(stmt, languageID(), ta.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, ta);
			// Column 7 holds only the user-language description; this loads the descriptions of
			// every language as well.
			ta.setAllDescriptions(pdDescriptionObject.loadDescriptions(ta.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private ArrayList<TransportArticle> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TransportArticle> list = new ArrayList<TransportArticle>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from TRANSPORTARTICLE TA " + where);
			// Puts the language id in slot 0 ahead of the caller's values; for example params (a,
			// b) become [language, a, b].
			Object[] all = new Object[params.length + 1];
			all[0] = languageID();
			System.arraycopy(params, 0, all, 1, params.length);
			DbUtils.bind(stmt, all);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				TransportArticle ta = new TransportArticle(rs.getLong(1));
				read(rs, ta);
				list.add(ta);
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
	public ArrayList<TransportArticle> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TransportArticle> list = new ArrayList<TransportArticle>();
		try
		{
			// A null criteria object or one without conditions gives no where clause, so every
			// article is listed, ordered by code.
			String where = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from TRANSPORTARTICLE TA"
					+ (where != null ? " where " + where : "") + " order by TA.CODE");
			stmt.setLong(1, languageID());
			// Criteria placeholders start at 2 because placeholder 1 is taken by the language.
			if (where != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				TransportArticle ta = new TransportArticle(rs.getLong(1));
				read(rs, ta);
				list.add(ta);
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
		// Matched case-sensitively; a null property makes the string switch throw
		// NullPointerException, and any other name gives null.
		switch (property)
		{
		case "code":
			return "TA.CODE";
		case "volumeFactor":
			return "TA.VOLUMEFACTOR";
		case "maxFillPercentage":
			return "TA.MAXFILLPERCENTAGE";
		default:
			return null;
		}
	}

	/** The default transport article; null when none is marked as default. */
	@Override
	public PersistentObject getDefaultTransportArticle() throws ServerArchipelException
	{
		// Ordered by code, so when several rows are marked default the one with the lowest code is
		// returned.
		ArrayList<TransportArticle> list = query("where TA.DEFAULTTRANSPORTARTICLE = 'Y' order by TA.CODE");
		return list.isEmpty() ? null : list.get(0);
	}
}
