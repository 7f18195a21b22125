/*
 * Stores batch colors in the BATCHCOLOR table through the shared PersistenceDelegate framework.
 * The constructor hands the inherited CREATE, STORE, REMOVE, LOAD and lock statements their SQL.
 * loadInfo and createOrStore then bind and read values in the exact column order of those strings.
 * getNextBatchColor picks the lowest-numbered active color that no batch of the current year, week
 * and business unit uses yet. If every active color is taken, it falls back to the first active
 * color from getCollection.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.BatchColor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBatchColor extends PersistenceDelegate<BatchColor> implements IPDBatchColor {

	/**
	 * The criteria's WHERE fragment is appended after the base "where 0=0". Its variables are
	 * bound only when a fragment exists, and rows come back sorted by color number.
	 */
	public ArrayList<BatchColor> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BatchColor> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by BATCHCOLORNUMBER ");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity of the list; it is not a row count.
			al = new ArrayList<BatchColor>(rs.getFetchSize());
			while (rs.next()) {
				final long id = rs.getLong(1);
				// The index starts at 1 and pre-increments, so the reads below take columns 2 to 7
				// in the select-list order.
				int index = 1;
				final BatchColor batchcolor = new BatchColor(id);
				batchcolor.setBatchColorNumber(rs.getInt(++index));
				batchcolor.setDescription(rs.getString(++index));
				// Anything other than "Y" in ACTIVE, including null, reads as inactive.
				batchcolor.setActive("Y".equals(rs.getString(++index)));
				batchcolor.setScreenColor(rs.getString(++index));
				batchcolor.setSystemUserID(rs.getLong(++index));
				batchcolor.setTimestamp(rs.getTimestamp(++index));
				al.add(batchcolor);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Binds the ID as parameter 1 of the LOAD statement and throws NO_DATA_FOUND when no row
	 * matches. It then reads columns 2 to 7 with a post-increment, matching getCollection's
	 * mapping.
	 */
	public void loadInfo(PreparedStatement stmt, BatchColor po) throws Exception {
		int index = 1;
		final BatchColor batchcolor = po;
		ResultSet rs = null;
		try {
			stmt.setLong(index, batchcolor.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			index = 2;
			batchcolor.setBatchColorNumber(rs.getInt(index++));
			batchcolor.setDescription(rs.getString(index++));
			batchcolor.setActive("Y".equals(rs.getString(index++)));
			batchcolor.setScreenColor(rs.getString(index++));
			batchcolor.setSystemUserID(rs.getLong(index++));
			batchcolor.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	public void loadDetails(BatchColor po) throws ServerArchipelException {
		final BatchColor batchcolor = po;
	}

	/**
	 * On create, the new ID goes to parameter 1, ahead of the six data values, which fills the
	 * seven insert placeholders. On store, the six values come first and the ID goes last, as
	 * parameter 7 for the WHERE clause. Store returns 0 and create returns the new ID.
	 */
	public long createOrStore(PreparedStatement stmt, BatchColor po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		final BatchColor batchcolor = po;
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "BATCHCOLOR");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			batchcolor.setID(id);
			stmt.setLong(index++, batchcolor.getID());
		}
		stmt.setInt(index++, batchcolor.getBatchColorNumber());
		stmt.setString(index++, batchcolor.getDescription());
		stmt.setString(index++, (batchcolor.isActive()) ? "Y" : "N");
		stmt.setString(index++, batchcolor.getScreenColor());
		stmt.setLong(index++, sysUserID);
		// The saved timestamp is always the current clock time, not the value held on the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (! createOperation) {
			stmt.setLong(index++, po.getID());
		}
		final int rows = stmt.executeUpdate();
		// Only an update that touches no rows counts as missing data; the insert's row count is
		// not checked.
		if (! createOperation && rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}

	public long create(PreparedStatement stmt, BatchColor po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	public void store(PreparedStatement stmt, BatchColor po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}


	public PDBatchColor() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * "where 0=0" lets getCollection always append " AND " plus a criteria fragment.
	 */
	private static String getSQLSelectAll() {
		return "select" + " BATCHCOLOR_ID," + " BATCHCOLORNUMBER," + " DESCRIPTION," + " ACTIVE,"
				+ " SCREENCOLOR," + " SYSTEMUSER_ID," + " TIMESTAMP"
				+ " from BATCHCOLOR" + " where 0=0";
	}

	

	private static String getSQLSelectOneRecord() {
		return "select" + " BATCHCOLOR_ID," + " BATCHCOLORNUMBER," + " DESCRIPTION," + " ACTIVE,"
				+ " SCREENCOLOR," + " SYSTEMUSER_ID," + " TIMESTAMP"
				+ " from BATCHCOLOR" + " where BATCHCOLOR_ID = ?";
	}

	private static String getSQLInsert() {
		return new StringBuilder()
			.append("insert")
			.append(" into BATCHCOLOR (")
			.append("BATCHCOLOR_ID, BATCHCOLORNUMBER, DESCRIPTION, ACTIVE, SCREENCOLOR, SYSTEMUSER_ID, TIMESTAMP")
			.append(" ) values ( ")
			.append(getParams(7))
			.append(" )")
			.toString();
	}

	private static String getSQLUpdate() {
		return "update BATCHCOLOR" +
			   " set BATCHCOLORNUMBER = ?," +
			   " DESCRIPTION = ?," +
			   " ACTIVE = ?," +
			   " SCREENCOLOR = ?," +
			   " SYSTEMUSER_ID = ?," +
			   " TIMESTAMP = ? " +
			   " where BATCHCOLOR_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from BATCHCOLOR where BATCHCOLOR_ID = ? ";
	}

	/**
	 * FOR UPDATE locks the row for the rest of the transaction while it reads the user and
	 * timestamp.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP" +
			   " from BATCHCOLOR where BATCHCOLOR_ID = ? for update ";
	}

	/**
	 * Only "active" and "batchColorNumber" map to columns; any other property throws
	 * IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("active")) {
			return "ACTIVE";
		}
		if (property.equals("batchColorNumber")) {
			return "BATCHCOLORNUMBER";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public BatchColor getNextBatchColor() throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
    	try {
    	    // The NOT EXISTS subquery drops every color already used by a batch in the given year,
    	    // week and business unit. Ordering by number makes the first row the lowest free
    	    // color.
    	    sqlStatement = "select batchcolor_id from batchcolor where active = 'Y' and not exists " +
    	    		"(select * from batch  where batch.batchcolor_id = batchcolor.batchcolor_id and batch.year = ? and batch.week = ? and batch.businessunit_id= ?) " +
    	    		"order by batchcolornumber";
    	    stmt = con.prepareStatement(sqlStatement);
    	   	stmt.setInt(1, ABSUtil.getYearNumber(new java.sql.Date(System.currentTimeMillis())));
    		stmt.setInt(2, ABSUtil.getWeekNumber(new java.sql.Date(System.currentTimeMillis())));
    		stmt.setLong(3, this.getSession().getCurrentBusinessUnit().getID());
    	    rs= stmt.executeQuery();
    	    if (rs.next()){
    	    	BatchColor bc = new BatchColor(rs.getLong(1));
    	    	// Reloads the full row through the inherited LOAD statement, because the query
    	    	// above returns only the ID.
    	    	this.loadInfo(bc);
    	    	return bc;
    	    }else{
    	    	// Fallback: it returns the first active color in number order even though that
    	    	// color is already used this week, and it returns null when no color is active.
    	    	final SelectionCriteria sc = new SelectionCriteria();
  				sc.addCondition("active",1,"Y",9);
  				final ArrayList all = this.getCollection(sc);
  				if (all != null && all.size() > 0){
  					return (BatchColor)all.get(0);
  				}else{
  					return null;
  				}
    	    }
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(rs, stmt);
    	}
    	return null;
	}
}
