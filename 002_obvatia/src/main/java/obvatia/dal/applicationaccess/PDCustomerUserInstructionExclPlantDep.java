package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.CustomerUserInstructionExclPlantDep;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * This SERVER class handles methods needed to deal with PFC
 * {@link obvatia.bl.applicationaccess.CustomerUserInstructionExclPlantDep}
 * 
 */
@Repository
public final class PDCustomerUserInstructionExclPlantDep
		extends
			PDPOChild<CustomerUserInstructionExclPlantDep>
		implements
			IPDCustomerUserInstructionExclPlantDep {

	public PDCustomerUserInstructionExclPlantDep() {
		// There is no load statement, because children are read through loadAll.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.PersistenceDelegate#load(obvatia.bl.PersistentObject)
	 */
	@Override
	public void load(CustomerUserInstructionExclPlantDep po)
			throws ServerArchipelException {
		// Nothing to load here
	}

	/**
	 * Helper method for storing a CustomerUserInstructionExclPlantDep object.
	 * 
	 * @param stmt 		the prepared statement
	 * @param po    	the store object
	 * @param sysUserID	the system user's id
	 * @return 			the new object's id
	 * @throws Exception  thrown     if some error occure
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, 
			long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		// cast p0 to CustomerUserInstructionExclPlantDep
		CustomerUserInstructionExclPlantDep custuserinstructionExclPd = (CustomerUserInstructionExclPlantDep) po;

		if (createOperation) {
			// The child row reuses the parent's id instead of taking a new one.
			stmt.setLong(1, custuserinstructionExclPd.getID());
			index++;
		}

		// PlantDepartment
		if (createOperation) {
			stmt.setLong(index++, custuserinstructionExclPd.getPlantDepartment().getID());
		}
		// systemUserID
		stmt.setLong(index++, sysUserID);
		// timestamp
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// CUSTOMERUSERINSTRUCTION_ID if create operation false
		if (!createOperation) {
			// On update the id fills the third placeholder. The update does not change
			// PLANTDEPARTMENT_ID and matches on the parent id alone, so it touches every exclusion
			// of that parent.
			stmt.setLong(index++, po.getID());
		}

		// Execute the update because create is the same as store
		int rows = stmt.executeUpdate();

		// Check whether the object to update was found
		if (!createOperation && rows == 0) {
			throw new java.sql.SQLException(
					"",	// Message
					"",	// SQLState
					ExceptionHandlerServer.NO_DATA_FOUND); // errorCode
		}

		// Always returns 0, because no id is generated here.
		return id;
	}


	/* (non-Javadoc)
	 * @see obvatia.dal.applicationaccess.IPDCustomerUserInstructionExclPlantDep#create(java.sql.PreparedStatement, long, obvatia.bl.applicationaccess.CustomerUserInstructionExclPlantDep, long)
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID,
			CustomerUserInstructionExclPlantDep po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.applicationaccess.IPDCustomerUserInstructionExclPlantDep#store(java.sql.PreparedStatement, long, obvatia.bl.applicationaccess.CustomerUserInstructionExclPlantDep, long)
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID,
			CustomerUserInstructionExclPlantDep po, long sysUserID)
			throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private String getSQLSelectAll() {
		return new StringBuilder().append(
				"select A.CUSTOMERUSERINSTRUCTION_ID,").append("\r\n").append("       A.PLANTDEPARTMENT_ID,").append(
						"\r\n").append("       P.CODE,").append("\r\n").append(
						"       P.DESCRIPTION,").append("\r\n").append(
						"       PL.CODE,").append("\r\n").append(
						"       PL.NAME,").append("\r\n").append(
						"       A.SYSTEMUSER_ID,").append("\r\n").append(
						"       A.TIMESTAMP   ").append("\r\n").append(
						"  from CUSTOMERUSERINSTRUCTIONEXCLPD A, PLANTDEPARTMENT P, PLANT PL").append(
						"\r\n").append(" where A.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID").append("\r\n")
						.append("   and PL.PLANT_ID=P.PLANT_ID").append("\r\n").append("   and A.CUSTOMERUSERINSTRUCTION_ID = ?")
						.toString();
	}

	/**
	 * Helper method for producing the sql statement used for inserting a
	 * CustomerUserInstructionExclPlantDep object into the database.
	 * 
	 * @return the sql statement
	 */
	private static String getSQLInsert() {
		return new StringBuilder().append(
				"insert into CUSTOMERUSERINSTRUCTIONEXCLPD (CUSTOMERUSERINSTRUCTION_ID,").append(
				" PLANTDEPARTMENT_ID,").append(" SYSTEMUSER_ID,").append(
				" TIMESTAMP").append(" ) values ( ").append(getParams(4))
				.append(")").toString();
	}

	/**
	 * Helper method for producing the sql statement used for updating a
	 * CustomerUserInstructionExclPlantDep object into the database.
	 * 
	 * @return the sql statement
	 */
	private static String getSQLUpdate() {
		return new StringBuilder().append(
				"update CUSTOMERUSERINSTRUCTIONEXCLPD set SYSTEMUSER_ID = ?,").append(
				" TIMESTAMP = ? ").append(
				" where CUSTOMERUSERINSTRUCTION_ID = ? ").toString();
	}

	/**
	 * Helper method for producing the sql statement used for removing a
	 * CustomerUserInstructionExclPlantDep object from the database.
	 * 
	 * @return the sql statement
	 */
	private static String getSQLDelete() {
		return new StringBuilder().append(
				"delete from CUSTOMERUSERINSTRUCTIONEXCLPD").append(
				" where CUSTOMERUSERINSTRUCTION_ID = ? AND PLANTDEPARTMENT_ID = ?").toString();
	}
	
	@Override
	public ArrayList<CustomerUserInstructionExclPlantDep> loadAll(long parentID)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			stmtLoadAll = con.prepareStatement(getSQLSelectAll());
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new java.util.ArrayList();
			while (rs.next()) {
				int index = 1;
				// The reads must keep the column order of the select: id, department id, code,
				// description, plant code, plant name, user, timestamp.
				long id = rs.getLong(index++);
				CustomerUserInstructionExclPlantDep custuserinstructionExclPd = 
					new CustomerUserInstructionExclPlantDep(id);
				
				// Plant Department
				PlantDepartment pl = new PlantDepartment(rs.getLong(index++));
				pl.setCode(rs.getString(index++));
				pl.setDescription(rs.getString(index++));
				custuserinstructionExclPd.setPlantDepartment(pl);

				custuserinstructionExclPd.setPlantCode(rs.getString(index++));
				custuserinstructionExclPd.setPlantName(rs.getString(index++));
				
				// systemUserID
				custuserinstructionExclPd.setSystemUserID(rs.getLong(index++));
				// timestamp
				custuserinstructionExclPd.setTimestamp(rs.getTimestamp(index++));
				// add the CustomerUserInstructionExclPlantDep object to the list
				al.add(custuserinstructionExclPd);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// If the handler does not throw, this returns null.
		return al;
	}


	@Override
	public void remove(CustomerUserInstructionExclPlantDep po)
			throws ServerArchipelException {
		CustomerUserInstructionExclPlantDep g = po;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The delete is keyed on the parent id together with the department id, so it removes
			// only this one exclusion.
			stmt = con.prepareStatement(getSQLDelete());
			stmt.setLong(1, g.getID());
			stmt.setLong(2, g.getPlantDepartment().getID());
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return po.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}
}
