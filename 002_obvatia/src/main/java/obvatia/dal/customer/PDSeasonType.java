/*
 * Maps SEASONTYPE rows to SeasonType objects and back. The constructor fills the base class's SQL
 * templates, and loadInfo and getCollection both turn rows into objects through fill. create and
 * store stamp each write with the calling user and the current time. loadDetails adds the seasons
 * of a type through pdSeason, and existsPLPCForSeasonType tells whether any customer product list
 * line still refers to a type.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SeasonType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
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
 * Persistence delegate of the season types of seasonal product list lines (table SEASONTYPE): code,
 * description and active flag (the product-line screen's combo lists the active ones); loadDetails
 * reads the type's seasons (SEASON rows through IPDSeason).
 */
@Repository
public class PDSeasonType extends PersistenceDelegate<SeasonType> implements IPDSeasonType {

	/**
	 * The column order must match the indexes fill reads: 1 id, 2 code, 3 description, 4 active, 5
	 * user, 6 timestamp. LOAD and getCollection both build on this prefix.
	 */
	private static final String SELECT = "select SEASONTYPE_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from SEASONTYPE ";

	private IPDSeason pdSeason;

	/**
	 * The parameter order in CREATE and STORE must match the bind order in create and store; STORE
	 * takes the id last, for its where clause.
	 */
	public PDSeasonType() {
		TABLENAME = "SEASONTYPE";
		TABLENAME_ID = "SEASONTYPE_ID";
		CREATE = "insert into SEASONTYPE (SEASONTYPE_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update SEASONTYPE set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SEASONTYPE_ID = ?";
		LOAD = SELECT + "where SEASONTYPE_ID = ?";
		REMOVE = "delete from SEASONTYPE where SEASONTYPE_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Property names match case-insensitively, so "Code" gives "CODE" and "SeasonType_Id"
		// gives "SEASONTYPE_ID"; any other name, such as "timestamp", throws.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("SEASONTYPE_ID")) {
			return "SEASONTYPE_ID";
		}
		if (property.equalsIgnoreCase("code") || property.equalsIgnoreCase("description") || property.equalsIgnoreCase("active")) {
			return property.toUpperCase();
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDSeasonType");
	}

	@Override
	public ArrayList<SeasonType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object, or one with no where clause, reads every row. Variables are
		// bound only when a where clause exists, so the bind count matches the placeholders.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SeasonType> al = new ArrayList<SeasonType>();
		try {
			// Rows with equal codes are ordered by id, so the list order stays the same between
			// calls.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : "where " + where + " ") + "order by CODE, SEASONTYPE_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SeasonType po = new SeasonType(rs.getLong(1));
				fill(rs, po);
				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SeasonType po) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, po.getID());
			rs = stmt.executeQuery();
			// A missing id raises SQLException with the NO_DATA_FOUND code instead of leaving the
			// object half filled.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns after the id of a SELECT row into the season type. */
	private void fill(ResultSet rs, SeasonType po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setActive(SqlRows.isYes(rs.getString(4)));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	/** Reads the seasons of the type (with their weeks). */
	@Override
	public void loadDetails(SeasonType po) throws ServerArchipelException {
		po.setAllSeasons(pdSeason.loadAll(po.getID()));
	}

	@Override
	public long create(PreparedStatement stmt, SeasonType po, long sysUserID) throws Exception {
		// An id already above 0 on the object is kept. For example, getID() 0 takes the next table
		// id, which is then set on the object after the insert.
		long id = po.getID() > 0 ? po.getID() : getTableNextID(Transaction.getConnection(), "SEASONTYPE");
		DbUtils.bind(stmt, id, po.getCode(), po.getDescription(), SqlRows.yn(po.isActive()), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SeasonType po, long sysUserID) throws Exception {
		DbUtils.bind(stmt, po.getCode(), po.getDescription(), SqlRows.yn(po.isActive()), sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No row updated means the id is gone; this reports the same NO_DATA_FOUND code as
		// loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** True when a product list line of a customer uses the season type. */
	@Override
	public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select 1 from PRODUCTLISTPERCUSTOMER where SEASONTYPE_ID = ?");
			DbUtils.bind(stmt, seasonTypeID);
			rs = stmt.executeQuery();
			// One referencing row is enough, so only the first row is checked.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// This is reached only when handle returns without throwing.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
