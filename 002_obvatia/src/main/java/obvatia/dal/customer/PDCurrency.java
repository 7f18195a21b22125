/*
 * Reads and writes CURRENCY rows. create, store and loadInfo bind by explicit index into the
 * statements built from CREATE, STORE and LOAD, while the lookup and collection methods prepare
 * their own queries. Every read selects the READ_COLUMNS order: column 1 goes to the Currency
 * constructor and readCurrency fills the rest from columns 2..9. EXCHANGERATE is read into the
 * currency but never written by this class.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence for CURRENCY rows: code, description, number of decimals of prices and of invoice
 * amounts and the rounding method. The statement texts fix the parameter positions used by create,
 * store and loadInfo.
 */
@Repository
public class PDCurrency extends PersistenceDelegate<Currency> implements IPDCurrency {

	/**
	 * This order fixes parameter indices 1..8 in create; STORE uses the same columns without the
	 * key, with the key moved to the where clause.
	 */
	private static final String COLUMNS = "CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, SYSTEMUSER_ID, TIMESTAMP";

	/** The columns read into a currency: COLUMNS and its exchange rate to the plant currency. */
	private static final String READ_COLUMNS = COLUMNS + ", EXCHANGERATE";

	public PDCurrency() {
		super();

		// The eight placeholders match the eight COLUMNS.
		CREATE = new StringBuilder("insert into CURRENCY (").append(COLUMNS).append(") values ( ")
				.append(getParams(8)).append(" )").toString();

		LOAD = "select " + READ_COLUMNS + " from CURRENCY where CURRENCY_ID = ?";

		STORE = "update CURRENCY set CODE = ?, DESCRIPTION = ?, DECIMALS = ?, INVOICEAMOUNTDECIMALS = ?, ROUNDINGMETHOD = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CURRENCY_ID = ?";

		REMOVE = "delete from CURRENCY where CURRENCY_ID = ?";
	}

	/**
	 * Binds indices 1..8 in COLUMNS order, using a new ID from getTableNextID. The ID is put on
	 * the currency before the insert runs.
	 */
	@Override
	public long create(PreparedStatement stmt, Currency currency, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CURRENCY");
		stmt.setLong(1, id);
		currency.setID(id);
		stmt.setString(2, currency.getCode());
		stmt.setString(3, currency.getDescription());
		stmt.setInt(4, currency.getDecimals());
		stmt.setInt(5, currency.getInvoiceAmountDecimals());
		stmt.setInt(6, currency.getRoundingMethod());
		stmt.setLong(7, sysUserID);
		stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Currency currency, long sysUserID) throws Exception {
		// Indices 1..7 follow STORE's set list, and index 8 is the key in its where clause. When
		// zero rows are updated, NO_DATA_FOUND is thrown.
		stmt.setString(1, currency.getCode());
		stmt.setString(2, currency.getDescription());
		stmt.setInt(3, currency.getDecimals());
		stmt.setInt(4, currency.getInvoiceAmountDecimals());
		stmt.setInt(5, currency.getRoundingMethod());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(8, currency.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds the ID into the LOAD statement and throws NO_DATA_FOUND when the row is missing. Only
	 * the result set is closed here.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Currency currency) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, currency.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readCurrency(rs, currency);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * sc goes straight to getSQLWhere. When that gives null, all currencies are returned, ordered
	 * by CODE, and nothing is bound. Each row's ID is taken from column 1 before readCurrency
	 * fills the rest.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Currency> result = new ArrayList<Currency>();
		try {
			String sqlStatement = "select " + READ_COLUMNS + " from CURRENCY where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement + " AND " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CODE");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Currency currency = new Currency(rs.getLong(1));
				readCurrency(rs, currency);
				result.add(currency);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Gives null both when no currency has the ID and when ExceptionHandlerServer.handle returns
	 * after an error.
	 */
	@Override
	public String getCurrencyCode(long currencyID) throws ServerArchipelException {
		Currency currency = findCurrency("select " + READ_COLUMNS + " from CURRENCY where CURRENCY_ID = ?", currencyID);
		return currency != null ? currency.getCode() : null;
	}

	/**
	 * Number of decimals of prices in the currency; 2 when the currency does not exist.
	 */
	@Override
	public int getCurrencyDecimals(long currencyID) throws ServerArchipelException {
		// When no currency has the ID, the result falls back to 2 decimals; for example, ID 0 with
		// no row gives 2.
		Currency currency = findCurrency("select " + READ_COLUMNS + " from CURRENCY where CURRENCY_ID = ?", currencyID);
		return currency != null ? currency.getDecimals() : 2;
	}

	/**
	 * The default currency of the country of the plant of the business unit, or null when the plant
	 * or its country has none.
	 */
	@Override
	public Currency getPlantCurrencyByBU(long businessUnitID) throws ServerArchipelException {
		// The join runs from business unit to plant, to country, to the country's default
		// currency. The select list repeats the READ_COLUMNS order under the C alias, so
		// findCurrency and readCurrency can read it by index.
		return findCurrency("select C.CURRENCY_ID, C.CODE, C.DESCRIPTION, C.DECIMALS, C.INVOICEAMOUNTDECIMALS, C.ROUNDINGMETHOD, "
				+ "C.SYSTEMUSER_ID, C.TIMESTAMP, C.EXCHANGERATE from CURRENCY C, COUNTRY CY, PLANT P, BUSINESSUNIT BU "
				+ "where BU.BUSINESSUNIT_ID = ? and P.PLANT_ID = BU.PLANT_ID and CY.COUNTRY_ID = P.COUNTRY_ID "
				+ "and C.CURRENCY_ID = CY.DEFAULTCURRENCY_ID", businessUnitID);
	}

	/**
	 * Runs a query on the CURRENCY columns with one ID bound and returns the first row, or null.
	 */
	private Currency findCurrency(String sqlStatement, long id) throws ServerArchipelException {
		// Uses only the first row. On an exception, the error goes to
		// ExceptionHandlerServer.handle and null is returned if that returns. The result set and
		// statement are always closed.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			Currency currency = new Currency(rs.getLong(1));
			readCurrency(rs, currency);
			return currency;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills the currency from columns 2..9 of the READ_COLUMNS order.
	 */
	private static void readCurrency(ResultSet rs, Currency currency) throws SQLException {
		// Column 1, the ID, is not read here because callers pass it to the Currency constructor;
		// every query feeding this method must keep the READ_COLUMNS order.
		currency.setCode(rs.getString(2));
		currency.setDescription(rs.getString(3));
		currency.setDecimals(rs.getInt(4));
		currency.setInvoiceAmountDecimals(rs.getInt(5));
		currency.setRoundingMethod(rs.getInt(6));
		currency.setSystemUserID(rs.getLong(7));
		currency.setTimestamp(rs.getTimestamp(8));
		currency.setExchangeRate(rs.getDouble(9));
	}
}
