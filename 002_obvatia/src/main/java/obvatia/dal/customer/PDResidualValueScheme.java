/*
 * Persists ResidualValueScheme with its translated descriptions and its definitions. create and
 * store write the scheme row, then pass the descriptions to DescriptionObjectPDHelper and the
 * definitions to the IPDResValSchemeDefinition delegate, both keyed by the scheme ID. Every select
 * uses COLUMNS, whose description subquery takes the current session language as its first
 * parameter, so the language is bound before the ID or the criteria. loadInfo also loads all
 * descriptions and definitions, while the collection methods read only the row and the description
 * in the current language. initialize points the helper at RESIDUALVALUESCHEME_DESC after
 * construction.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResidualValueScheme;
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
 * Persistence delegate for RESIDUALVALUESCHEME (descriptions in RESIDUALVALUESCHEME_DESC): how the
 * residual value of a garment is calculated (calculation basis and weeks, the maximum washes and
 * weeks of the internal value, the replacement price type it starts from) with its definitions (the
 * ranges with their percentages, stored as children through IPDResValSchemeDefinition). Product list
 * lines and contract products name the scheme they use.
 */
@Repository
public class PDResidualValueScheme extends PersistenceDelegate<ResidualValueScheme> implements IPDResidualValueScheme
{
	/** Columns in read order; bound: the language of the description. */
	private static final String COLUMNS = "TA.RESIDUALVALUESCHEME_ID, TA.CODE, TA.CALCULATIONBASIS, TA.CALCULATIONWEEKS, TA.INTERNALVALUEMAXWASHES, "
			+ "TA.INTERNALVALUEMAXWEEKS, TA.REPLACEMENTPRICETYPE, TA.SYSTEMUSER_ID, TA.TIMESTAMP, "
			+ "(select D.DESCRIPTION from RESIDUALVALUESCHEME_DESC D where D.RESIDUALVALUESCHEME_ID = TA.RESIDUALVALUESCHEME_ID and D.LANGUAGE_ID = ?) ";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * Used by create, store, loadInfo and actionsBeforeRemovePO for the scheme's definitions.
	 */
	private IPDResValSchemeDefinition pdResValSchemeDefinition;

	@Autowired
	public PDResidualValueScheme(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// Here the ID is the last parameter, and create binds it last to match.
		CREATE = "insert into RESIDUALVALUESCHEME (CODE, CALCULATIONBASIS, CALCULATIONWEEKS, INTERNALVALUEMAXWASHES, INTERNALVALUEMAXWEEKS, REPLACEMENTPRICETYPE, "
				+ "SYSTEMUSER_ID, TIMESTAMP, RESIDUALVALUESCHEME_ID) values (" + getParams(9) + ")";
		STORE = "update RESIDUALVALUESCHEME set CODE = ?, CALCULATIONBASIS = ?, CALCULATIONWEEKS = ?, INTERNALVALUEMAXWASHES = ?, "
				+ "INTERNALVALUEMAXWEEKS = ?, REPLACEMENTPRICETYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDUALVALUESCHEME_ID = ?";
		REMOVE = "delete from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
		// The language parameter of COLUMNS comes first here, which is why loadInfo binds
		// languageID() before the ID.
		LOAD = "select " + COLUMNS + " from RESIDUALVALUESCHEME TA where TA.RESIDUALVALUESCHEME_ID = ?";
	}

	@PostConstruct
	public void initialize()
	{
		// Runs once after construction and gives the description helper its table, before any
		// description is stored or loaded.
		pdDescriptionObject.initialize("RESIDUALVALUESCHEME_DESC");
	}

	private long languageID()
	{
		// Feeds the COLUMNS subquery, so column 10 holds the description in this language, or NULL
		// when there is no translation.
		return getSession().getCurrentLanguage().getID();
	}

	@Override
	public long create(PreparedStatement stmt, ResidualValueScheme ta, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "RESIDUALVALUESCHEME");
		// The ID is set on the object before the insert, so the description and definition calls
		// below can use it as well.
		ta.setID(id);
		DbUtils.bind(stmt, ta.getCode(), ta.getCalculationBasis(), ta.getCalculationWeeks(), ta.getInternalValueMaxWashes(),
				ta.getInternalValueMaxWeeks(), ta.getReplacementPriceType(), sysUserID, new Timestamp(System.currentTimeMillis()), id);
		stmt.executeUpdate();
		// Children are written after the scheme row, so they refer to an ID that already exists;
		// the same ID is passed to both helpers.
		pdDescriptionObject.storeDescriptions(id, sysUserID, ta.getAllDescriptions());
		pdResValSchemeDefinition.storeAll(id, ta.getAllResValSchemeDefinitions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidualValueScheme ta, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, ta.getCode(), ta.getCalculationBasis(), ta.getCalculationWeeks(), ta.getInternalValueMaxWashes(),
				ta.getInternalValueMaxWeeks(), ta.getReplacementPriceType(), sysUserID, new Timestamp(System.currentTimeMillis()),
				ta.getID());
		// When no row matches, the exception is thrown before the descriptions and definitions are
		// touched.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(ta.getID(), sysUserID, ta.getAllDescriptions());
		pdResValSchemeDefinition.storeAll(ta.getID(), ta.getAllResValSchemeDefinitions());
	}

	/** The definitions of the scheme go before the scheme itself. */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// The definitions are deleted first, so none is left referring to a scheme that has
		// already been removed.
		pdResValSchemeDefinition.removeAll(id, false);
	}

	/** Reads code .. description of a row selected with COLUMNS. */
	private void read(ResultSet rs, ResidualValueScheme ta) throws SQLException
	{
		// Column 1 (the ID) is skipped because callers set the ID themselves.
		ta.setCode(rs.getString(2));
		ta.setCalculationBasis(rs.getInt(3));
		ta.setCalculationWeeks(rs.getInt(4));
		ta.setInternalValueMaxWashes(rs.getInt(5));
		ta.setInternalValueMaxWeeks(rs.getInt(6));
		ta.setReplacementPriceType(rs.getInt(7));
		ta.setSystemUserID(rs.getLong(8));
		ta.setTimestamp(rs.getTimestamp(9));
		// The descriptions are set only when the current language has one; otherwise they are left
		// as they were.
		if (rs.getString(10) != null)
			ta.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(10));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidualValueScheme ta) throws Exception
	{
		ResultSet rs = null;
		try
		{
			DbUtils.bind(stmt, languageID(), ta.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, ta);
			// This replaces the single-language description read above with the descriptions in
			// all languages.
			ta.setAllDescriptions(pdDescriptionObject.loadDescriptions(ta.getID()));
			ta.setAllResValSchemeDefinitions(pdResValSchemeDefinition.loadAll(ta.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<ResidualValueScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ResidualValueScheme> list = new ArrayList<ResidualValueScheme>();
		try
		{
			// Empty criteria are treated like null, so no bare " where " is appended.
			String where = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from RESIDUALVALUESCHEME TA"
					+ (where != null ? " where " + where : "") + " order by TA.CODE");
			// Parameter 1 is the language, so the criteria are bound starting at 2.
			stmt.setLong(1, languageID());
			if (where != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ResidualValueScheme ta = new ResidualValueScheme(rs.getLong(1));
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
		switch (property)
		{
		case "code":
			return "TA.CODE";
		case "calculationBasis":
			return "TA.CALCULATIONBASIS";
		default:
			// Other properties give null here rather than an exception.
			return null;
		}
	}

	/**
	 * The schemes (selected by the criteria) that the product list lines of the customer use, for the
	 * report of its residual pool items; every scheme in use when the customer is 0 or less.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			String where = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
			// The customer ID is bound twice: with customer 0 the test "? <= 0" holds for every
			// line, giving all schemes in use, while with customer 17 only its own lines count.
			// Because of the "in", a scheme named by many lines appears once.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from RESIDUALVALUESCHEME TA where TA.RESIDUALVALUESCHEME_ID in "
					+ "(select P.RESIDUALVALUESCHEME_ID from PRODUCTLISTPERCUSTOMER P where ? <= 0 or P.CUSTOMER_ID = ?)"
					+ (where != null ? " and " + where : "") + " order by TA.CODE");
			DbUtils.bind(stmt, languageID(), customerID, customerID);
			// Parameters 1 to 3 hold the language and the customer twice, so the criteria start at
			// 4.
			if (where != null)
				doBindVariables(4, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ResidualValueScheme scheme = new ResidualValueScheme(rs.getLong(1));
				read(rs, scheme);
				list.add(scheme);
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
