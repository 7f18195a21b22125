/*
 * Spring repository that maps Competitor objects to the COMPETITOR table. Its constructor fills
 * the inherited CREATE, LOAD, STORE and REMOVE SQL. The create, store and loadInfo methods bind
 * parameters into the statements they receive, in those statements' column order. getCollection
 * runs its own query on the Transaction connection and returns every competitor row.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Competitor;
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
public class PDCompetitor extends PersistenceDelegate<Competitor> implements IPDCompetitor{
	/**
	 * Assigns the inherited statement fields. The bind order in create, store and loadInfo must
	 * match the column and placeholder order written here.
	 */
	public PDCompetitor(){
		CREATE = "insert into COMPETITOR (competitor_id, code, name, systemuser_id, timestamp) values (" + getParams(5) + ")";
		LOAD = "select competitor_id, code, name, systemuser_id, timestamp from COMPETITOR where competitor_id = ? ";
		// The competitor ID is the fifth and last placeholder, after the four SET values, so store
		// binds it last.
		STORE = "update COMPETITOR set code = ?, name = ?, systemuser_id = ?, timestamp = ?   where competitor_id = ?";
		REMOVE = "delete from COMPETITOR where competitor_id = ?";
	}

	@Override
	public void store(PreparedStatement stmt, Competitor obj, long sysUserID) throws Exception {
		Competitor competitor = obj;
		int k = 1;

		stmt.setString(k++, competitor.getCode());
		// The description property is stored in the NAME column.
		stmt.setString(k++, competitor.getDescription());
		stmt.setLong(k++, sysUserID);
		// The timestamp is taken from the server clock at store time, not from the object.
		stmt.setTimestamp(k++, new Timestamp(System.currentTimeMillis()));

		//WHERE condition
		stmt.setLong(k++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT COMPETITOR_ID, CODE, NAME, SYSTEMUSER_ID, TIMESTAMP "
					+ " FROM COMPETITOR ";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// The fetch size only sets the initial list capacity, and the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// Column positions follow the SELECT list: 1 ID, 2 code, 3 name, 4 system user, 5
				// timestamp.
				long id = rs.getLong(1);

				Competitor c = new Competitor();
				c.setID(id);
				c.setCode(rs.getString(2));
				c.setDescription(rs.getString(3));
				c.setSystemUserID(rs.getLong(4));
				c.setTimestamp(rs.getTimestamp(5));

				al.add(c);
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed here, since the Transaction connection
			// is not passed to DbUtils.close.
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Competitor obj) throws Exception {
		ResultSet rs = null;
		try {

			Competitor competitor = obj;

			int k = 1;
			stmt.setLong(k++, competitor.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				competitor.setCode(rs.getString(2));
				competitor.setDescription(rs.getString(3));
				competitor.setSystemUserID(rs.getLong(4));
				competitor.setTimestamp(rs.getTimestamp(5));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, Competitor po, long sysUserID) throws Exception {
		Competitor competitor = po;
		long id = 0;
		int k = 1;

		id = getTableNextID(Transaction.getConnection(), "COMPETITOR");

		stmt.setLong(k++, id);
		po.setID(id);

		stmt.setString(k++, competitor.getCode());
		stmt.setString(k++, competitor.getDescription());
		stmt.setLong(k++, sysUserID);
		stmt.setTimestamp(k++, new Timestamp(System.currentTimeMillis()));

		stmt.execute();
		return id;
	}
}
