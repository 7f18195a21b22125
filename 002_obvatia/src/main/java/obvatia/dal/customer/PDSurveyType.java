/*
 * Stores survey types whose rows, as handled here, hold only the id and the last user and time of
 * change. The constructor sets the SQL texts; getCollection runs its own query, while loadInfo,
 * create and store bind into statements they are given. create keeps an id already set on the
 * object and otherwise draws the next table id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SurveyType;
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
 * Persistence delegate of the survey types of customer surveys (table SURVEYTYPE). The object carries only its id; the row keeps
 * who changed it last and when.
 */
@Repository
public class PDSurveyType extends PersistenceDelegate<SurveyType> implements IPDSurveyType {

	public PDSurveyType() {
		TABLENAME = "SURVEYTYPE";
		TABLENAME_ID = "SURVEYTYPE_ID";
		CREATE = "insert into SURVEYTYPE (SURVEYTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update SURVEYTYPE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where SURVEYTYPE_ID = ?";
		LOAD = "select SURVEYTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from SURVEYTYPE where SURVEYTYPE_ID = ?";
		REMOVE = "delete from SURVEYTYPE where SURVEYTYPE_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Both "id" and the column name itself are accepted, case-insensitively.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("SURVEYTYPE_ID")) {
			return "SURVEYTYPE_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDSurveyType");
	}

	@Override
	public ArrayList<SurveyType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SurveyType> al = new ArrayList<SurveyType>();
		try {
			// The rows are ordered by the id, which is the only selected column besides user and
			// time.
			stmt = Transaction.getConnection().prepareStatement("select SURVEYTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from SURVEYTYPE"
					+ (where == null ? "" : " where " + where) + " order by SURVEYTYPE_ID");
			// Criteria are bound only when they produced a where clause, since without one the
			// statement has no placeholders.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SurveyType po = new SurveyType(rs.getLong(1));
				po.setSystemUserID(rs.getLong(2));
				po.setTimestamp(rs.getTimestamp(3));
				al.add(po);
			}
		} catch (Exception e) {
			// Rows read before a failure stay in the list returned below, unless the handler
			// throws.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SurveyType po) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, po.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with the NO_DATA_FOUND code.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, SurveyType po, long sysUserID) throws Exception {
		// A positive id is used as given, so a SurveyType(7) is inserted with id 7; an id of 0 or
		// below takes getTableNextID.
		long id = po.getID() > 0 ? po.getID() : getTableNextID(Transaction.getConnection(), "SURVEYTYPE");
		DbUtils.bind(stmt, id, sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SurveyType po, long sysUserID) throws Exception {
		// Only the user and the time change. When no row has the id, zero rows are updated and
		// NO_DATA_FOUND follows.
		DbUtils.bind(stmt, sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
