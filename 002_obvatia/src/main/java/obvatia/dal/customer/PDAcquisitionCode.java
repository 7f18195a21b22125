/*
 * Maps AcquisitionCode objects to the ACQUISITIONCODE table. The constructor gives the
 * PersistenceDelegate base class the insert, load, update and delete SQL. create, store and
 * loadInfo receive a statement and bind values in that SQL's placeholder order. getCollection
 * builds its own filtered select from a SelectionCriteria. Every write records the caller's system
 * user ID and the current server time, not values held on the object.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.AcquisitionCode;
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
public class PDAcquisitionCode extends PersistenceDelegate<AcquisitionCode> implements IPDAcquisitionCode{

	public PDAcquisitionCode() {
		super();

		CREATE = new StringBuilder("insert into ACQUISITIONCODE ")
			.append("(ACQUISITIONCODE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) ")
			.append("values ( ").append(getParams(5)).append(" )")
			.toString();
		
		LOAD = "select ACQUISITIONCODE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from ACQUISITIONCODE where ACQUISITIONCODE_ID = ?";

		STORE = "update ACQUISITIONCODE set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where ACQUISITIONCODE_ID = ? ";

		REMOVE = "delete from ACQUISITIONCODE where ACQUISITIONCODE_ID = ? ";
	}

	
	/**
	 * Binds the four SET values first and the ID last, at 5, following STORE's placeholder order.
	 * Zero updated rows means no row has that ID; this raises an SQLException whose vendor code is
	 * NO_DATA_FOUND.
	 */
	@Override
	public void store(PreparedStatement stmt, AcquisitionCode obj, long sysUserID) throws Exception {
		AcquisitionCode acquisitionCode = obj;
		
		stmt.setString(1, acquisitionCode.getCode());
		stmt.setString(2, acquisitionCode.getDescription());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));

		stmt.setLong(5, acquisitionCode.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		
	}
	

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			// The always-true 0=0 lets any rendered filter be appended with a plain AND. With no
			// filter, every acquisition code is returned.
			String sqlStatement = "select ACQUISITIONCODE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from ACQUISITIONCODE where 0=0";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size only sets the list's initial capacity; the list still grows to hold
			// every row.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				AcquisitionCode acquisitioncode = new AcquisitionCode(rs.getLong(1));
				
				acquisitioncode.setCode(rs.getString(2));
				acquisitioncode.setDescription(rs.getString(3));				
				
				acquisitioncode.setSystemUserID(rs.getLong(4));
				acquisitioncode.setTimestamp(rs.getTimestamp(5));
				al.add(acquisitioncode);
			}	
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	

	
	@Override
	public void loadInfo(PreparedStatement stmt, AcquisitionCode obj) throws Exception {
		AcquisitionCode acquisitionCode = obj;

		ResultSet rs = null;

		try {

			stmt.setLong(1, acquisitionCode.getID());

			rs = stmt.executeQuery();

			// A missing row raises NO_DATA_FOUND. Column 1, the ID, is not read back because the
			// object already holds it.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			
			acquisitionCode.setCode(rs.getString(2));
			acquisitionCode.setDescription(rs.getString(3));
			acquisitionCode.setSystemUserID(rs.getLong(4));
			acquisitionCode.setTimestamp(rs.getTimestamp(5));

		} finally {
			DbUtils.close(rs);
		}

	}

	@Override
	public void loadDetails(AcquisitionCode obj) throws ServerArchipelException {
		AcquisitionCode c = obj;
	
	}

	@Override
	public long create(PreparedStatement stmt, AcquisitionCode obj, long sysUserID) throws Exception {
		AcquisitionCode acquisitionCode = obj;
		
		long id = 0L;

		// The ID is taken from getTableNextID on the transaction's connection. It is set on the
		// object before the insert executes, so the object carries it even if execute throws.
		id = getTableNextID(Transaction.getConnection(), "ACQUISITIONCODE");
		stmt.setLong(1, id);
		obj.setID(id);
		
		stmt.setString(2, acquisitionCode.getCode());
		stmt.setString(3, acquisitionCode.getDescription());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

		stmt.execute();

		return id;
	}

}
