/*
 * Persists survey type questions, each tied to a question category. Reads use SELECT, which joins
 * the category so that queries can filter on its survey type, and map four columns through read.
 * Writes bind only the category, user and time. The question number is used to filter and sort in
 * SQL but is neither read into nor written from the object here. getCollection and both lookups
 * end in the private query helper.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.bl.customer.SurveyTypeQuestionCategory;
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
 * Persistence delegate of the questions of survey types (table SURVEYTYPEQUESTION: numbered
 * questions of a category of a survey type, SURVEYTYPEQUESTIONCATEGORY).
 */
@Repository
public class PDSurveyTypeQuestion extends PersistenceDelegate<SurveyTypeQuestion> implements IPDSurveyTypeQuestion {

	/**
	 * The join to the category makes c.SURVEYTYPE_ID available for filtering, and it is an inner
	 * join, so only questions with a matching category row are returned. The trailing space lets
	 * callers append "where" or another join directly.
	 */
	private static final String SELECT = "select q.SURVEYTYPEQUESTION_ID, q.SURVEYTYPEQUESTIONCATEGORY_ID, q.SYSTEMUSER_ID, q.TIMESTAMP "
			+ "from SURVEYTYPEQUESTION q join SURVEYTYPEQUESTIONCATEGORY c on c.SURVEYTYPEQUESTIONCATEGORY_ID = q.SURVEYTYPEQUESTIONCATEGORY_ID ";

	public PDSurveyTypeQuestion() {
		TABLENAME = "SURVEYTYPEQUESTION";
		TABLENAME_ID = "SURVEYTYPEQUESTION_ID";
		CREATE = "insert into SURVEYTYPEQUESTION (SURVEYTYPEQUESTION_ID, SURVEYTYPEQUESTIONCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update SURVEYTYPEQUESTION set SURVEYTYPEQUESTIONCATEGORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SURVEYTYPEQUESTION_ID = ?";
		// LOAD reuses SELECT, so loadInfo reads the same columns in the same positions as query.
		LOAD = SELECT + "where q.SURVEYTYPEQUESTION_ID = ?";
		REMOVE = "delete from SURVEYTYPEQUESTION where SURVEYTYPEQUESTION_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Columns carry the q alias because SELECT joins a table that also has
		// SURVEYTYPEQUESTIONCATEGORY_ID, which would otherwise be ambiguous.
		if (property.equalsIgnoreCase("id")) {
			return "q.SURVEYTYPEQUESTION_ID";
		}
		if (property.equalsIgnoreCase("surveyTypeQuestionCategory")) {
			return "q.SURVEYTYPEQUESTIONCATEGORY_ID";
		}
		if (property.equalsIgnoreCase("questionNumber")) {
			return "q.QUESTIONNUMBER";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDSurveyTypeQuestion");
	}

	/**
	 * The category comes back as an object that holds only its id.
	 */
	private static SurveyTypeQuestion read(ResultSet rs) throws SQLException {
		SurveyTypeQuestion q = new SurveyTypeQuestion(rs.getLong(1));
		q.setSurveyTypeQuestionCategory(new SurveyTypeQuestionCategory(rs.getLong(2)));
		q.setSystemUserID(rs.getLong(3));
		q.setTimestamp(rs.getTimestamp(4));
		return q;
	}

	private ArrayList<SurveyTypeQuestion> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SurveyTypeQuestion> al = new ArrayList<SurveyTypeQuestion>();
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
				al.add(read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<SurveyTypeQuestion> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// The where clause goes before the fixed order by category and question number, with a
		// space so that "order by" stays a separate word.
		return query(SELECT + (where == null ? "" : "where " + where + " ") + "order by q.SURVEYTYPEQUESTIONCATEGORY_ID, q.QUESTIONNUMBER",
				where == null ? null : sc);
	}

	/** The question with the number of the survey type (the stock take asks question 1); null when there is none. */
	@Override
	public SurveyTypeQuestion getSurveyTypeQuestionForStockTake(long surveyTypeID, int questionNumber) throws ServerArchipelException {
		// The number is matched across all categories of the survey type. Ordering by id means
		// that when several categories share a number, the lowest question id is returned.
		ArrayList<SurveyTypeQuestion> al = query(SELECT + "where c.SURVEYTYPE_ID = ? and q.QUESTIONNUMBER = ? order by q.SURVEYTYPEQUESTION_ID", null,
				surveyTypeID, questionNumber);
		return al.isEmpty() ? null : al.get(0);
	}

	/** The questions of the survey type with the code (all survey types for an empty code), by category and number. */
	@Override
	public ArrayList<SurveyTypeQuestion> getSurveyTypeQuestionsForSurveyCode(String surveyTypeCode) throws ServerArchipelException {
		// The code is bound twice, with null turned into an empty string. An empty first bind
		// switches the filter off, so null or "" returns the questions of every survey type, while
		// "ABC" returns only those whose CODE equals it.
		return query(SELECT + "join SURVEYTYPE st on st.SURVEYTYPE_ID = c.SURVEYTYPE_ID where (? = '' or st.CODE = ?) "
				+ "order by st.CODE, q.SURVEYTYPEQUESTIONCATEGORY_ID, q.QUESTIONNUMBER", null, surveyTypeCode == null ? "" : surveyTypeCode,
				surveyTypeCode == null ? "" : surveyTypeCode);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SurveyTypeQuestion q) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, q.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// read builds a separate object, and its fields are copied so that the caller's
			// instance q is the one filled.
			SurveyTypeQuestion r = read(rs);
			q.setSurveyTypeQuestionCategory(r.getSurveyTypeQuestionCategory());
			q.setSystemUserID(r.getSystemUserID());
			q.setTimestamp(r.getTimestamp());
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, SurveyTypeQuestion q, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SURVEYTYPEQUESTION");
		// A missing category is stored as null rather than 0.
		DbUtils.bind(stmt, id, q.getSurveyTypeQuestionCategory() != null ? Long.valueOf(q.getSurveyTypeQuestionCategory().getID()) : null, sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		q.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SurveyTypeQuestion q, long sysUserID) throws Exception {
		// The order matches STORE: category, user, time, then the id for the where clause.
		DbUtils.bind(stmt, q.getSurveyTypeQuestionCategory() != null ? Long.valueOf(q.getSurveyTypeQuestionCategory().getID()) : null, sysUserID,
				new Timestamp(System.currentTimeMillis()), q.getID());
		// Zero updated rows means the id has no row, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
