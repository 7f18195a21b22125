/*
 * Maps AbsLogProcessJobLine objects to rows of the ABSLOGPROCESSJOBLINE table over JDBC, treating
 * each line as a child of an AbsLogProcessJobPart. The constructor hands the insert, update and
 * delete SQL to PDPOChild and sets LOAD to the single-row select. loadInfo, create and store
 * receive statements prepared from those strings and bind values in the same column order the SQL
 * lists. getCollection and getInfoCollection prepare their own statements on the Transaction
 * connection and pass any exception to ExceptionHandlerServer.handle. If handle returns, the
 * caller gets the list as it stood at that point, which is null when the query itself failed.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDAbsLogProcessJobLine extends PDPOChild<AbsLogProcessJobLine> implements IPDAbsLogProcessJobLine{
	
	public PDAbsLogProcessJobLine(){
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		// loadInfo binds only one ID parameter and reads columns from the second onward, so the
		// statement it receives must be prepared from this select.
		LOAD = getSQLSelectOneRecord();
	}
	
	@Override
	public ArrayList<AbsLogProcessJobLine> getCollection(SelectionCriteria sc) throws ServerArchipelException{
		
		final Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;
		
		ArrayList<AbsLogProcessJobLine> al = null;		

		try {	
			// The base select ends in "where 0=0", so a criteria clause can always be appended
			// with AND without checking whether a WHERE already exists.
			String sqlStatement = getSQLSelectAll();	
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null){
				sqlStatement += " AND "+sqlWhere;
			}

			sqlStatement += " order by ABSLOGPROCESSJOBLINE_ID ASC ";
			
			stmt = con.prepareStatement(sqlStatement);
			// Binding happens only when getSQLWhere produced a clause, because the placeholders
			// doBindVariables fills exist only in that clause.
			if(sqlWhere != null){
				doBindVariables(stmt, sc);
			}


			rs = stmt.executeQuery();

			al = new ArrayList<AbsLogProcessJobLine>();

			while (rs.next()) {

				// Reads follow the select's column order: id, part id, priority, message, system
				// user, timestamp.
				index = 1;

				long id = rs.getLong(index++);
				AbsLogProcessJobLine abslogprocessjobline = new AbsLogProcessJobLine(id);

				long jobPartId = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is needed to tell a missing part from
				// a part with ID 0.
				if (rs.wasNull())
					abslogprocessjobline.setAbsLogProcessJobPart(null);
				else
					abslogprocessjobline.setAbsLogProcessJobPart(new AbsLogProcessJobPart(jobPartId));
				abslogprocessjobline.setPriority(rs.getInt(index++));
				abslogprocessjobline.setMessage(rs.getString(index++));
				abslogprocessjobline.setSystemUserID(rs.getLong(index++));
				abslogprocessjobline.setTimestamp(rs.getTimestamp(index++));

				al.add(abslogprocessjobline);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
		
	}

	@Override
	public void loadInfo(final PreparedStatement stmt, final AbsLogProcessJobLine po)
			throws Exception {

		int index = 1;
		
		final AbsLogProcessJobLine abslogprocessjobline = po;

		stmt.setLong(index++, abslogprocessjobline.getID());

		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
			if (rs.next()) {

				// The id column is skipped: index already points at the second column
				long jobPartId = rs.getLong(index++);
				if (rs.wasNull())
					abslogprocessjobline.setAbsLogProcessJobPart(null);
				else
					abslogprocessjobline.setAbsLogProcessJobPart(new AbsLogProcessJobPart(jobPartId));
				abslogprocessjobline.setPriority(rs.getInt(index++));
				abslogprocessjobline.setMessage(rs.getString(index++));
				abslogprocessjobline.setSystemUserID(rs.getLong(index++));
				abslogprocessjobline.setTimestamp(rs.getTimestamp(index++));
			} else {
				// An empty result becomes an SQLException carrying the NO_DATA_FOUND code rather
				// than leaving the object unfilled.
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(AbsLogProcessJobLine po) throws ServerArchipelException {
	}

	/**
	 * On create, the binds fill the insert's six placeholders with the new ID first. On update,
	 * they fill the five SET values and then the ID in the sixth placeholder. For example, an
	 * update binds part, priority, message, user and timestamp at positions 1 to 5, then the ID at
	 * 6.
	 */
	public long createOrStore(final PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception{

		long id = 0;

		int index = 1;

		final AbsLogProcessJobLine abslogprocessjobline = (AbsLogProcessJobLine)po;

		if(createOperation) {
			
			try {
				// Any failure to get the next ID is rethrown as an SQLException carrying the
				// msgFail_to_get_nextID resource text.
				id = getTableNextID(Transaction.getConnection(), "ABSLOGPROCESSJOBLINE");				
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			// The new ID is written back to the object before binding, so the caller's object
			// carries the key that was inserted.
			abslogprocessjobline.setID(id);
			
			stmt.setLong(index++, abslogprocessjobline.getID());
		}
		
		// A line without a part is stored with a NUMERIC NULL.
		if( abslogprocessjobline.getAbsLogProcessJobPart() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, abslogprocessjobline.getAbsLogProcessJobPart().getID());
		stmt.setInt(index++, abslogprocessjobline.getPriority());
		stmt.setString(index++, abslogprocessjobline.getMessage());
		// The object's own user ID wins when it is -1 or greater, so 0 counts as set. For example,
		// an object holding -1 with sysUserID 42 stores 42.
		if(abslogprocessjobline.getSystemUserID() > -1)
			stmt.setLong(index++, abslogprocessjobline.getSystemUserID());
		else
			stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current time; the object's own timestamp value is not
		// written.
		stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));

		if(!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();
		// Only updates are checked for zero affected rows; an update that matched no row raises
		// NO_DATA_FOUND.
		if(!createOperation && rows == 0) throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);

		// Returns the generated ID on create and 0 on store.
		return id;
	}

	@Override
	public long create(final PreparedStatement stmt, AbsLogProcessJobLine po,
			long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public long create(final PreparedStatement stmt, long parentId,
			AbsLogProcessJobLine po, long sysUserID) throws Exception {
		// parentId is not used; the parent key is taken from the object's job part.
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	protected void store(final PreparedStatement stmt, long parentID, AbsLogProcessJobLine po,
			long sysUserID) throws Exception {
			// parentID is not used; the update binds the part from the object itself.
			createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public void store(final PreparedStatement stmt, AbsLogProcessJobLine po,
			long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	//--- SQLs

	private final static String getSQLSelectAll(){
		return "select "
				+ "ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from ABSLOGPROCESSJOBLINE "
				+ " where 0=0 ";
	}
	
	private final static String getSQLSelectOneRecord(){
		return "select "
				+ "ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from ABSLOGPROCESSJOBLINE "
				+ "where ABSLOGPROCESSJOBLINE_ID = ?";			
	}

	private final static String getSQLInsert(){
		return "insert into ABSLOGPROCESSJOBLINE ("
				+ "ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP )"
				+ " values ( "+getParams(6)+" )";
	}

	private final static String getSQLUpdate(){		
		// The ID comes last in the WHERE clause, matching createOrStore binding po.getID() after
		// the five SET values.
		return "update ABSLOGPROCESSJOBLINE set "
				+ "ABSLOGPROCESSJOBPART_ID = ?, PRIORITY = ?, MESSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where ABSLOGPROCESSJOBLINE_ID = ? ";
	}

	private final static String getSQLDelete(){
		return "delete from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBLINE_ID = ? ";
	}

	@Override
	public ArrayList<AbsLogProcessJobLine> loadAll(long parentID) throws ServerArchipelException {
		return getInfoCollection(parentID);
	}	

	//--- Overriden PDPOChild methods
	
	public ArrayList<AbsLogProcessJobLine> getInfoCollection(long parentID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<AbsLogProcessJobLine> al = null;

		AbsLogProcessJobLine abslogprocessjobline =  null;

		try {	
			// Rows are filtered by ABSLOGPROCESSJOBPART_ID, the parent key, and returned in ID
			// order.
			String sqlStatement = "select "
					+ "ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, PRIORITY, "
					+ "     MESSAGE, SYSTEMUSER_ID, TIMESTAMP "
					+ "from ABSLOGPROCESSJOBLINE  "
					+ "\twhere ABSLOGPROCESSJOBPART_ID = ?  order by ABSLOGPROCESSJOBLINE_ID ASC ";			

			stmt = con.prepareStatement(sqlStatement);	
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();

			// getFetchSize is the driver's fetch hint, not the row count, so it only sets the
			// initial capacity and may be 0.
			al = new ArrayList<AbsLogProcessJobLine>(rs.getFetchSize());

			while (rs.next()) {

				int index = 1;

				final long line_ID = rs.getLong(index++);
				abslogprocessjobline =  new AbsLogProcessJobLine(line_ID);

				final long job_ID = rs.getLong(index++);
				if (rs.wasNull())
					abslogprocessjobline.setAbsLogProcessJobPart(null);
				else
					abslogprocessjobline.setAbsLogProcessJobPart(new AbsLogProcessJobPart(job_ID));
				abslogprocessjobline.setPriority(rs.getInt(index++));
				abslogprocessjobline.setMessage(rs.getString(index++));
				abslogprocessjobline.setSystemUserID(rs.getLong(index++));
				abslogprocessjobline.setTimestamp(rs.getTimestamp(index++));
				
				al.add(abslogprocessjobline);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;

	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The line must have a job part; a null part makes this throw NullPointerException.
		return ((AbsLogProcessJobLine)po).getAbsLogProcessJobPart().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "AbsLogProcessJobLine " + ((AbsLogProcessJobLine)po).getID();
	}

	@Override
	public String getDBColumnByProperty(String propertyName) {

		String result = null;

		// Only "ABSLOGPROCESSJOBPART" and "PRIORITY" are mapped, and the match is case-sensitive;
		// any other name throws IllegalArgumentException.
		if (propertyName.equals("ABSLOGPROCESSJOBPART")) {
			result ="ABSLOGPROCESSJOBPART_ID"; 
		} else if(propertyName.equals("PRIORITY")){
			result = "PRIORITY";	
		}else 
			throw new IllegalArgumentException("Wrong property : "+propertyName);

		return result;

	}
}
