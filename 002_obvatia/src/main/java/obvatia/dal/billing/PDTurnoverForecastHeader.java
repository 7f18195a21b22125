package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverForecastDetail;
import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.bl.plant.BusinessUnit;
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

@Repository
public final class PDTurnoverForecastHeader extends PersistenceDelegate<TurnoverForecastHeader>
		implements IPDTurnoverForecastHeader {

	public PDTurnoverForecastHeader() {
		// The statement strings are built once here and handed to the base class, which uses them
		// for create, store, remove, load and row locking.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = null;

		try {

			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// getSQLSelectAll ends in "where 0=0", so any extra condition can always be joined
				// with AND.
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}

			// Rows are sorted by year ascending and, within each year, by week descending.
			sqlStatement = sqlStatement + " order by YEAR, WEEK DESC";			

			stmt = con.prepareStatement(sqlStatement);

			// Parameters are bound only when a WHERE fragment was added. Without one the statement
			// has no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			list = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				// The id is read from column 1 and the index is then moved to 2. This keeps the
				// reads below in the column order of getSQLSelectAll.
				long id = rs.getLong(1);
				int index = 1;

				index++;
				TurnoverForecastHeader turnoverForecastHeader
				= new TurnoverForecastHeader(id);

				// A null business unit column leaves the header without a unit. Otherwise the unit
				// is loaded in full, one lookup for each row.
				long invoiceBUId = rs.getLong(index++);
				if (rs.wasNull()) {
					turnoverForecastHeader.setInvoiceBU(null);
				} else {
					BusinessUnit bu = new BusinessUnit(invoiceBUId);
					genericLoadInfo(bu);
					turnoverForecastHeader.setInvoiceBU(bu);
				}
				turnoverForecastHeader.setDate(rs.getDate(index++));
				turnoverForecastHeader.setYear(rs.getInt(index++));
				turnoverForecastHeader.setWeek(rs.getInt(index++));
				turnoverForecastHeader.setTotalAmount(rs.getDouble(index++));
				turnoverForecastHeader.setSystemUserID(rs.getLong(index++));
				turnoverForecastHeader.setTimestamp(rs.getTimestamp(index++));

				list.add(turnoverForecastHeader);
			}

		} catch (Exception e) {
			// Errors are passed to the handler. If the handler returns, the result may be null
			// when the failure happened before the list was created.
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	@Override
	public ArrayList getCollection(BusinessUnit businessUnit,
			int year,
			int fromWeek,
			int toWeek)
					throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = null;

		try {

			String sqlStatement = getSQLSelectAll();
			sqlStatement = sqlStatement + " and INVOICEBUSINESSUNIT_ID = ? and YEAR = ? and WEEK >= ? and WEEK <= ? ";
			sqlStatement = sqlStatement + " order by YEAR, WEEK ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, businessUnit.getID());
			stmt.setInt(2, year);
			stmt.setInt(3, fromWeek);
			stmt.setInt(4, toWeek);

			rs = stmt.executeQuery();

			list = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				int index = 1;

				TurnoverForecastHeader turnoverForecastHeader
				= new TurnoverForecastHeader(rs.getLong(index++));
				// Unlike the other getCollection, the business unit here is only an id-bearing
				// instance and is not loaded. A null column gives an id of 0, not a null unit.
				turnoverForecastHeader.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
				turnoverForecastHeader.setDate(rs.getDate(index++));
				turnoverForecastHeader.setYear(rs.getInt(index++));
				turnoverForecastHeader.setWeek(rs.getInt(index++));
				turnoverForecastHeader.setTotalAmount(rs.getDouble(index++));
				turnoverForecastHeader.setSystemUserID(rs.getLong(index++));
				turnoverForecastHeader.setTimestamp(rs.getTimestamp(index++));

				list.add(turnoverForecastHeader);
			}



		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On error this returns null rather than an empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	@Override
	public boolean hasTurnoverGroups(BusinessUnit businessUnit,
			int year,
			int fromWeek,
			int toWeek)
					throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = null;

		try {

			String sqlStatement = getSQLSelectAll();
			// The columns are qualified with the table name, but the query is otherwise the same
			// filter as getCollection(BusinessUnit, int, int, int).
			sqlStatement = sqlStatement + " and INVOICEBUSINESSUNIT_ID = ? and TURNOVERFORECASTHEADER.YEAR = ?" +
					" and TURNOVERFORECASTHEADER.WEEK >= ? and TURNOVERFORECASTHEADER.WEEK <= ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, businessUnit.getID());
			stmt.setInt(2, year);
			stmt.setInt(3, fromWeek);
			stmt.setInt(4, toWeek);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}
			return false;


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Any error is reported to the handler and then treated as "no headers found".
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TurnoverForecastHeader po) throws Exception {

		ResultSet rs = null;

		try {

			int index = 1;
			TurnoverForecastHeader turnoverForecastHeader = po;

			stmt.setLong(1, turnoverForecastHeader.getID());

			rs = stmt.executeQuery();

			if (rs.next()) {

				// Column 1 is the id, which is already known from the object, so reading starts at
				// column 2. The order must match getSQLSelectOneRecord.
				index = 2;
				long invoiceBUId = rs.getLong(index++);
				if (rs.wasNull()) {
					turnoverForecastHeader.setInvoiceBU(null);
				} else {
					turnoverForecastHeader.setInvoiceBU(new BusinessUnit(invoiceBUId));
				}
				turnoverForecastHeader.setDate(rs.getDate(index++));
				turnoverForecastHeader.setYear(rs.getInt(index++));
				turnoverForecastHeader.setWeek(rs.getInt(index++));
				turnoverForecastHeader.setTotalAmount(rs.getDouble(index++));
				turnoverForecastHeader.setSystemUserID(rs.getLong(index++));
				turnoverForecastHeader.setTimestamp(rs.getTimestamp(index++));

			} else {
				// NO RECORD FOUND
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Crea o modifica un registro a partire del objeto pasado como
	 * par·metro segun la operaciÛn lo requiera.
	 * @param stmt Statement para ser utilizado.
	 * @param po Objeto que se desea persistir.
	 * @param sysUserID ID de Usuario.
	 * @param createOperation Prueba si se requiere crear un registro
	 * 		nuevo en la DB
	 * @throws Exception Si un error de aplicaciÛn o sistema se presenta.
	 */
	public long createOrStore(PreparedStatement stmt,
			PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		long id=0;
		int index = 1;
		// The same method serves insert and update. The position of each bind parameter moves
		// depending on which statement is in use.
		TurnoverForecastHeader turnoverForecastHeader = (TurnoverForecastHeader) po;

		// On insert the new id comes from the next-id source for the table. It is written back
		// onto the object and bound as parameter 1, so the remaining values start at position 2.
		if (createOperation) {
			try {
				// Any failure in getting the id is replaced by a localized message, so the
				// original cause is not carried on.
				id = getTableNextID(Transaction.getConnection(),"TURNOVERFORECASTHEADER");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			turnoverForecastHeader.setID(id);
			stmt.setLong(1, turnoverForecastHeader.getID());
			index++;
		}

		// A header with no invoicing business unit is stored as a NUMERIC null rather than an id.
		if (turnoverForecastHeader.getInvoiceBU() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, turnoverForecastHeader.getInvoiceBU().getID());
		}
		// The index moves past the business unit slot whichever branch was taken above.
		index++;
		stmt.setDate(index++, turnoverForecastHeader.getDate());
		stmt.setInt(index++, turnoverForecastHeader.getYear());
		stmt.setInt(index++, turnoverForecastHeader.getWeek());
		stmt.setDouble(index++, turnoverForecastHeader.getTotalAmount());
		// The user and timestamp columns always take the caller's user id and the current time,
		// never the values held on the object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// The update statement has its WHERE id as the last parameter, after the seven column
		// values. That makes it position 8, since no id is bound first on update.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that touches no rows means the header is no longer there, and it is reported
		// as no data found. An insert is not checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		// On update this returns 0, because the id is only assigned on create.
		return id;
	}

	/**
	 * Crea un registro de TurnoverForecastDetail en la DB.
	 *
	 * @param po TurnoverForecastDetail que se desea persistir.
	 * @return ID del registro creado.
	 *
	 * @exception Exception Si un error de aplicacion o el sistema se presenta.
	 */
	@Override
	public long createTurnoverForecastDetail(PersistentObject po) throws Exception {

		long id=0;
		TurnoverForecastDetail turnoverForecastDetail = (TurnoverForecastDetail) po;

		Connection con = Transaction.getConnection();
		String sqlStatement = getSQLInsertDetails();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(sqlStatement);

			try {
				// The detail id is taken from its own table sequence, separately from the header
				// id.
				id = getTableNextID(con,"TURNOVERFORECASTDETAIL");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			turnoverForecastDetail.setID(id);
			stmt.setLong(1, turnoverForecastDetail.getID());
			// The header id must already be set on the detail. Nothing here checks that the header
			// exists.
			stmt.setLong(2, turnoverForecastDetail.getTurnoverForecastHeaderID());

			stmt.setLong(3, turnoverForecastDetail.getCustomer().getID());
			stmt.setLong(4, turnoverForecastDetail.getDebtor().getID());
			stmt.setLong(5, turnoverForecastDetail.getTurnoverGroup().getID());

			stmt.setDouble(6, turnoverForecastDetail.getAmount());
			stmt.setDouble(7, turnoverForecastDetail.getAmountInPlantCurrency());
			// The user id comes from the base class, not from a parameter as it does for headers.
			stmt.setLong(8, getSysUserID());

			stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));

			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, TurnoverForecastHeader po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, TurnoverForecastHeader po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Remueve todos los registros de TurnoverForecastHeader del BusinessUnit y año dados entre las semanas indicadas.
	 *
	 * @param businessUnit
	 * @param year
	 * @param fromWeek
	 * @param toWeek
	 * @throws ServerArchipelException
	 */
	@Override
	public void removeAllTurnoverForecastHeaders(BusinessUnit businessUnit,
			int year,
			int fromWeek,
			int toWeek) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// This deletes every header of the unit in the given year whose week lies in the
			// inclusive range fromWeek..toWeek.
			stmt =	con.prepareStatement(
					"delete from TURNOVERFORECASTHEADER " +
							"where INVOICEBUSINESSUNIT_ID = ? " +
							"and YEAR = ? and WEEK >= ? and WEEK <= ? ");
			stmt.setLong(1, businessUnit.getID());
			stmt.setInt(2, year);
			stmt.setInt(3, fromWeek);
			stmt.setInt(4, toWeek);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Checks whether a TurnoverForecastDetail with the same header, customer, debtor and turnover
	 * group already exists in the database.
	 * @param po
	 * The TurnoverForecastDetail to look for.
	 * @return
	 * true if a matching record exists, false otherwise or on error.
	 */
	@Override
	public boolean alreadyExists(PersistentObject po) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		TurnoverForecastDetail turnoverForecastDetail = (TurnoverForecastDetail)po;

		try {

			stmt = con.prepareStatement(
					"select t.turnoverforecastdetail_id from TURNOVERFORECASTDETAIL t\n"
					+ "where t.turnoverforecastheader_id = ?\n"
					+ "and t.deltocustomer_link_id = ?\n"
					+ "and t.billtocustomer_link_id = ?\n"
					+ "and t.turnovergroup_id = ? ");

			stmt.setLong(1, turnoverForecastDetail.getTurnoverForecastHeaderID());
			// A missing customer, debtor or turnover group is matched as id -1, so the lookup still runs.
			stmt.setLong(2, turnoverForecastDetail.getCustomer() != null ? turnoverForecastDetail.getCustomer().getID() : -1);
			stmt.setLong(3, turnoverForecastDetail.getDebtor() != null ? turnoverForecastDetail.getDebtor().getID() : -1);
			stmt.setLong(4, turnoverForecastDetail.getTurnoverGroup() != null ? turnoverForecastDetail.getTurnoverGroup().getID() : -1);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}

			return false;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Errors are reported and then answered as "does not exist".
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {

		// Only "date" and "invoiceBU" can be used in selection criteria. Any other property,
		// including a null one, fails with an exception.
		if (property.equals("date")) {
			return "TURNOVERFORECASTDATE";
		} else if (property.equals("invoiceBU")) {
			return "INVOICEBUSINESSUNIT_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}

	}

	// ************************************
	//      SQL METHODS
	// ************************************

	/**
	 * A string of SQL-query which is gives all the TurnoverForecastHeader before any condition is done.
	 * @return
	 * Returns a string of SQL-query.
	 */
	private static String getSQLSelectAll() {
		// Column order here is the order the readers above depend on: id, unit, date, year, week,
		// total, user, timestamp.
		return "select TURNOVERFORECASTHEADER_ID, INVOICEBUSINESSUNIT_ID, TURNOVERFORECASTDATE, YEAR, WEEK, TOTALAMOUNT, SYSTEMUSER_ID, TIMESTAMP from TURNOVERFORECASTHEADER where 0=0";
	}

	/**
	 * A string of SQL-query which is gives one TurnoverForecastHeader from the database.
	 * @return
	 * Returns a string of SQL-query.
	 */
	private static String getSQLSelectOneRecord() {
		return "select TURNOVERFORECASTHEADER_ID, INVOICEBUSINESSUNIT_ID, TURNOVERFORECASTDATE, YEAR, WEEK, TOTALAMOUNT, SYSTEMUSER_ID, TIMESTAMP from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = ?";
	}

	/**
	 * A string of SQL-query which is inserts one TurnoverForecastHeader into the database.
	 * @return
	 * Returns a string of SQL-query.
	 */
	private static String getSQLInsert() {
		return "insert into TURNOVERFORECASTHEADER (TURNOVERFORECASTHEADER_ID, INVOICEBUSINESSUNIT_ID, TURNOVERFORECASTDATE, YEAR, WEEK, TOTALAMOUNT, SYSTEMUSER_ID, TIMESTAMP ) values ( " +
				getParams(8) + " )";
	}

	/**
	 * A string of SQL-query which is updates one TurnoverForecastHeader into the database.
	 * @return
	 * Returns a string of SQL-query.
	 */
	private static String getSQLUpdate() {
		// The id placeholder comes last, after the seven SET values.
		return "update TURNOVERFORECASTHEADER set INVOICEBUSINESSUNIT_ID = ?, TURNOVERFORECASTDATE = ?, YEAR = ?, WEEK = ?, TOTALAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where TURNOVERFORECASTHEADER_ID = ? ";
	}

	/**
	 * A string of SQL-query which is removes one TurnoverForecastHeader from the database.
	 * @return
	 * Returns a string of SQL-query.
	 */
	private static String getSQLDelete() {
		return "delete from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = ? ";
	}

	/**
	 * A string of SQL-query which is locking TurnoverForecastHeader.
	 * @return
	 * Returns a string of SQL-query.
	 */
	private static String getLockAndGetUpdateInfo() {
		// This locks the header row until the transaction ends and returns the user and timestamp
		// last written.
		return "select SYSTEMUSER_ID, TIMESTAMP from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = ? for update ";
	}

	/**
	 * A string of SQL-query which is create one TurnoverForecastDetail into the database.
	 * @return
	 * Returns a string of SQL-query.
	 */
	private static String getSQLInsertDetails() {
        // Nine columns and nine placeholders. The bind positions in createTurnoverForecastDetail
        // follow this column order.
        return "INSERT INTO turnoverforecastdetail ("
                + "turnoverforecastdetail_id, "
                + "turnoverforecastheader_id, "
                + " deltocustomer_link_id, "
                + "billtocustomer_link_id, "
                + "turnovergroup_id, "
                + " amount, "
                + "amountinplantcurrency, "
                + "systemuser_id, "
                + "timestamp) "
                + "VALUES ( " + getParams(9) + " )";
    }

}
