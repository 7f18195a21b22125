/*
 * Reads and writes survey scores in SURVEYSCORE. Every read selects FIELDS in the same order, so
 * fill maps a row by position for both query and loadInfo. Every write binds through values, which
 * turns linked objects into ids or nulls; create puts the new id in front and store appends the
 * existing id behind. Lookups by criteria and by survey date, customer, question and contact share
 * the private query helper.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.SurveyScore;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the scores customers gave in surveys (table SURVEYSCORE: per survey date,
 * customer and question the score and remark of a contact person, or of a contact named only by
 * text in RANDOMSURVEYCONTACTPERSON).
 */
@Repository
public class PDSurveyScore extends PersistenceDelegate<SurveyScore> implements IPDSurveyScore {

	/**
	 * These ten columns in this order define both the insert placeholders and the positions fill
	 * reads. CREATE relies on SURVEYSCORE_ID being first.
	 */
	private static final String FIELDS = "SURVEYSCORE_ID, SURVEYDATE, CUSTOMER_ID, SURVEYTYPEQUESTION_ID, CONTACTPERSON_ID, RANDOMSURVEYCONTACTPERSON, "
			+ "SCORE, REMARK, SYSTEMUSER_ID, TIMESTAMP";

	public PDSurveyScore() {
		TABLENAME = "SURVEYSCORE";
		TABLENAME_ID = "SURVEYSCORE_ID";
		CREATE = "insert into SURVEYSCORE (" + FIELDS + ") values (" + getParams(10) + ")";
		// The nine FIELDS after the id come first and the id comes last, which is the array layout
		// store builds.
		STORE = "update SURVEYSCORE set SURVEYDATE = ?, CUSTOMER_ID = ?, SURVEYTYPEQUESTION_ID = ?, CONTACTPERSON_ID = ?, RANDOMSURVEYCONTACTPERSON = ?, "
				+ "SCORE = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SURVEYSCORE_ID = ?";
		LOAD = "select " + FIELDS + " from SURVEYSCORE where SURVEYSCORE_ID = ?";
		REMOVE = "delete from SURVEYSCORE where SURVEYSCORE_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("id")) {
			return "SURVEYSCORE_ID";
		}
		if (property.equalsIgnoreCase("customer")) {
			return "CUSTOMER_ID";
		}
		if (property.equalsIgnoreCase("surveyDate")) {
			return "SURVEYDATE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDSurveyScore");
	}

	/**
	 * Null or an unsaved object (id 0 or below) becomes SQL null rather than 0, so a score without
	 * a contact person stores CONTACTPERSON_ID as null.
	 */
	private static Long id(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	private static void fill(ResultSet rs, SurveyScore s) throws SQLException {
		// i advances once per column, so the setters below must stay in FIELDS order.
		int i = 1;
		s.setID(rs.getLong(i++));
		s.setSurveyDate(rs.getDate(i++));
		// The customer and the question come back as objects that carry only their id.
		s.setCustomer(new Customer(rs.getLong(i++)));
		s.setSurveyTypeQuestion(new SurveyTypeQuestion(rs.getLong(i++)));
		// getLong returns 0 for SQL null, so wasNull is what leaves a missing contact person null
		// instead of a ContactPerson with id 0.
		long cp = rs.getLong(i++);
		s.setContactPerson(rs.wasNull() ? null : new ContactPerson(cp));
		s.setRandomSurveyContactPerson(rs.getString(i++));
		// SCORE is read without a wasNull check, so a null score reads as 0.
		s.setScore(rs.getInt(i++));
		s.setRemark(rs.getString(i++));
		s.setSystemUserID(rs.getLong(i++));
		s.setTimestamp(rs.getTimestamp(i++));
	}

	private ArrayList<SurveyScore> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SurveyScore> al = new ArrayList<SurveyScore>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// When criteria are given, they alone are bound and the varargs are ignored.
			if (sc != null) {
				doBindVariables(stmt, sc);
			} else {
				DbUtils.bind(stmt, params);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SurveyScore s = new SurveyScore();
				fill(rs, s);
				al.add(s);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<SurveyScore> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where clause also drops sc, so query binds no criteria.
		String where = sc == null ? null : getSQLWhere(sc);
		// SURVEYSCORE_ID orders scores that share a survey date.
		return query("select " + FIELDS + " from SURVEYSCORE" + (where == null ? "" : " where " + where) + " order by SURVEYDATE, SURVEYSCORE_ID",
				where == null ? null : sc);
	}

	/**
	 * The score of the survey date, customer and question by the contact person (id > 0) or, without
	 * one, by the contact named by the text; null when there is none.
	 */
	@Override
	public SurveyScore getSurveyScoreForWebServices(Date surveyDate, long customerId, long questionId, long contactPersonId, String contactText)
			throws ServerArchipelException {
		// With a contact person id above 0, the match is on that id. Otherwise only rows without a
		// contact person count, and the text must match; coalesce makes null and the empty string
		// equal, so a null contactText matches a stored empty string.
		ArrayList<SurveyScore> al = contactPersonId > 0
				? query("select " + FIELDS + " from SURVEYSCORE where SURVEYDATE = ? and CUSTOMER_ID = ? and SURVEYTYPEQUESTION_ID = ? and CONTACTPERSON_ID = ?",
						null, surveyDate, customerId, questionId, contactPersonId)
				: query("select " + FIELDS + " from SURVEYSCORE where SURVEYDATE = ? and CUSTOMER_ID = ? and SURVEYTYPEQUESTION_ID = ? and CONTACTPERSON_ID is null "
						+ "and coalesce(RANDOMSURVEYCONTACTPERSON, '') = coalesce(?, '')", null, surveyDate, customerId, questionId, contactText);
		// The query has no order by, so when several rows match, the first one the database
		// returns is taken.
		return al.isEmpty() ? null : al.get(0);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SurveyScore s) throws Exception {
		ResultSet rs = null;
		try {
			// The bound id is the object's own id, and fill then writes the stored id back into
			// it.
			DbUtils.bind(stmt, s.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, s);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Values are in FIELDS order without the id. The timestamp is taken when this is called.
	 */
	private static Object[] values(SurveyScore s, long sysUserID) {
		return new Object[] { s.getSurveyDate(), id(s.getCustomer()), id(s.getSurveyTypeQuestion()), id(s.getContactPerson()),
				s.getRandomSurveyContactPerson(), s.getScore(), s.getRemark(), sysUserID, new Timestamp(System.currentTimeMillis()) };
	}

	@Override
	public long create(PreparedStatement stmt, SurveyScore s, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SURVEYSCORE");
		Object[] v = values(s, sysUserID);
		// The array is one slot longer so that the id can go first, as CREATE lists SURVEYSCORE_ID
		// first.
		Object[] all = new Object[v.length + 1];
		all[0] = id;
		System.arraycopy(v, 0, all, 1, v.length);
		DbUtils.bind(stmt, all);
		stmt.executeUpdate();
		s.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SurveyScore s, long sysUserID) throws Exception {
		Object[] v = values(s, sysUserID);
		Object[] all = new Object[v.length + 1];
		System.arraycopy(v, 0, all, 0, v.length);
		// The id goes last to fill the where placeholder of STORE.
		all[v.length] = s.getID();
		DbUtils.bind(stmt, all);
		// Zero updated rows means the id has no row, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
