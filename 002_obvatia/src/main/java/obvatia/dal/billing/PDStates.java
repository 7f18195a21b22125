/*
 * Maps States objects to rows of STATES and builds the list of sales tax rates from STATESTAXRATE.
 * create, store and loadInfo bind into a statement they are given, so their parameter order must
 * match the CREATE, STORE and LOAD texts set in the constructor. create and store share bindValues
 * for the six data columns. loadInfo and getCollection share read for everything after STATES_ID.
 * getState chains getCollection and loadDetails, so its result also carries the tax rates.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CityCountyTaxRate;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TurnoverGroup;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for States (table STATES): the states of a country with their sales tax
 * rates (table STATESTAXRATE: tax type, start date, old and new rate), which the invoice
 * generators read through load / loadInfo of the customer's state.
 */
@Repository
public class PDStates extends PersistenceDelegate<States> implements IPDStates
{
	/** Columns in read order. */
	private static final String COLUMNS = " S.STATES_ID, S.CODE, S.NAME, S.TURNOVERGROUP_ID, S.SPLITTAXONINVOICE, S.SYSTEMUSER_ID, S.TIMESTAMP ";

	/**
	 * CREATE puts STATES_ID first and STORE puts it last, each next to the same six columns, so
	 * one bindValues serves both by its start index.
	 */
	public PDStates()
	{
		CREATE = "insert into STATES (STATES_ID, CODE, NAME, TURNOVERGROUP_ID, SPLITTAXONINVOICE, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(7) + ")";
		LOAD = "select" + COLUMNS + " from STATES S where S.STATES_ID = ? ";
		STORE = "update STATES set CODE = ?, NAME = ?, TURNOVERGROUP_ID = ?, SPLITTAXONINVOICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where STATES_ID = ? ";
		REMOVE = "delete from STATES where STATES_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, States states, long sysUserID) throws Exception
	{
		// The ID is taken before the insert and given to the object only after execute returns, so
		// a failed insert leaves the object's ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), "STATES");
		stmt.setLong(1, id);
		bindValues(stmt, states, sysUserID, 2);
		stmt.execute();
		states.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, States states, long sysUserID) throws Exception
	{
		// bindValues fills parameters 1 to 6 and returns 7, the slot for the where clause.
		int col = bindValues(stmt, states, sysUserID, 1);
		stmt.setLong(col, states.getID());
		// Zero updated rows means the row no longer exists, which is reported as an SQLException
		// with the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds from col on and returns the next free index; starting at 2 it fills parameters 2 to 7
	 * and returns 8.
	 */
	private int bindValues(PreparedStatement stmt, States states, long sysUserID, int col) throws SQLException
	{
		stmt.setString(col++, states.getCode());
		stmt.setString(col++, states.getName());
		if (states.getTurnoverGroup() != null)
			stmt.setLong(col++, states.getTurnoverGroup().getID());
		else
			stmt.setNull(col++, java.sql.Types.NUMERIC);
		// Stored as Y or N; read turns anything but Y, including NULL, into false.
		stmt.setString(col++, states.isSplitTaxOnInvoice() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		// The timestamp written is the current time, and the object is not given this value.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, States states) throws Exception
	{
		stmt.setLong(1, states.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND; only the first row is read.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, states);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after STATES_ID. */
	private void read(ResultSet rs, States states) throws SQLException
	{
		// Starts at column 2 because column 1 is STATES_ID, which each caller already has.
		int col = 2;
		states.setCode(rs.getString(col++));
		states.setName(rs.getString(col++));
		long tg = rs.getLong(col++);
		// getLong gives 0 for NULL, so a NULL or non-positive ID leaves no turnover group; a found
		// group carries only its ID.
		states.setTurnoverGroup(tg > 0 ? new TurnoverGroup(tg) : null);
		states.setSplitTaxOnInvoice("Y".equals(rs.getString(col++)));
		states.setSystemUserID(rs.getLong(col++));
		states.setTimestamp(rs.getTimestamp(col++));
	}

	/** The tax rates of the state, the tax callers compute with (States.getActiveTaxRateValue). */
	@Override
	public void loadDetails(States states) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CityCountyTaxRate> rates = new ArrayList<CityCountyTaxRate>();
		try
		{
			// Rows come sorted by tax type and then by start date, one CityCountyTaxRate each, all
			// tied to this state's ID.
			stmt = Transaction.getConnection().prepareStatement("select TAXTYPE, STARTDATETAXRATE, OLDTAXRATE, NEWTAXRATE, SYSTEMUSER_ID, TIMESTAMP "
					+ "from STATESTAXRATE where STATES_ID = ? order by TAXTYPE, STARTDATETAXRATE");
			DbUtils.bind(stmt, states.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CityCountyTaxRate rate = new CityCountyTaxRate(states.getID());
				rate.setTaxType(rs.getInt(1));
				rate.setStartDateTaxRate(rs.getDate(2));
				rate.setOldTaxRate(rs.getDouble(3));
				rate.setNewTaxRate(rs.getDouble(4));
				rate.setSystemUserID(rs.getLong(5));
				rate.setTimestamp(rs.getTimestamp(6));
				rates.add(rate);
			}
		}
		catch (Exception e)
		{
			// If handle returns instead of throwing, the rates read so far are still set below.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Replaces the state's rates even when the list is empty.
		states.setAllTaxRates(rates);
	}

	@Override
	public ArrayList<States> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<States> list = new ArrayList<States>();
		try
		{
			// The always-true 0=0 lets an optional criteria clause be appended with and; variables
			// are bound only when that clause exists.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from STATES S where 0=0 "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by S.CODE");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The ID comes from column 1 and the rest from read; tax rates are not loaded
				// here.
				States states = new States(rs.getLong(1));
				read(rs, states);
				list.add(states);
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
		// Maps criteria properties to columns; country filters on S.COUNTRY_ID, which is not among
		// the columns read, and any other name throws IllegalArgumentException.
		if ("code".equals(property))
			return "S.CODE";
		if ("name".equals(property))
			return "S.NAME";
		if ("country".equals(property))
			return "S.COUNTRY_ID";
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}

	/** The state with the code, with its tax rates; null when there is none. */
	@Override
	public States getState(String stateCode) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("code", 1, stateCode, 9);
		ArrayList<States> found = getCollection(sc);
		// With no match the result is null; with several, the first in code order is used.
		if (found.isEmpty())
			return null;
		States states = found.get(0);
		loadDetails(states);
		return states;
	}
}
