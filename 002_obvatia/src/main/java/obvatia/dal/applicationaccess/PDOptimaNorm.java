/*
 * Maps OPTIMANORM rows, the norm quantity of a plant department for a day, as children of the
 * department in the PDPOChild base. Create and store bind the same six values with the norm id
 * last, matching both the insert's column list and the update's where clause. Every read shares
 * SELECT and query, with read building each norm and setting its db flag to ' '. REMOVE_ALL,
 * TABLENAME and TABLENAME_ID are set here for the base class.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.OptimaNorm;
import obvatia.bl.customer.Day;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the optima norms (table OPTIMANORM): the norm quantity of a plant
 * department per day of the week, kept under the plant department (storeAll/loadAll by its ID).
 */
@Repository
public class PDOptimaNorm extends PDPOChild<OptimaNorm> implements IPDOptimaNorm {

	private static final String SELECT = "select N.OPTIMANORM_ID, N.PLANTDEPARTMENT_ID, N.DAY_ID, N.NORMQUANTITY, N.SYSTEMUSER_ID, N.TIMESTAMP from OPTIMANORM N ";

	public PDOptimaNorm() {
		super("insert into OPTIMANORM (PLANTDEPARTMENT_ID, DAY_ID, NORMQUANTITY, SYSTEMUSER_ID, TIMESTAMP, OPTIMANORM_ID) values (" + getParams(6) + ")",
				"update OPTIMANORM set PLANTDEPARTMENT_ID = ?, DAY_ID = ?, NORMQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OPTIMANORM_ID = ?",
				"delete from OPTIMANORM where OPTIMANORM_ID = ?");
		LOAD = SELECT + "where N.OPTIMANORM_ID = ?";
		REMOVE_ALL = "delete from OPTIMANORM where PLANTDEPARTMENT_ID = ?";
		TABLENAME = "OPTIMANORM";
		TABLENAME_ID = "OPTIMANORM_ID";
	}

	/**
	 * A norm without a day writes NULL to DAY_ID.
	 */
	private static Long day(OptimaNorm n) {
		return n.getDay() == null ? null : SqlRows.fk(n.getDay().getID());
	}

	@Override
	protected long create(PreparedStatement stmt, long plantDepartmentID, OptimaNorm n, long sysUserID) throws Exception {
		// The id and department are set on the norm only after the insert has run, so a failed
		// insert leaves the norm unchanged.
		long id = getTableNextID(Transaction.getConnection(), "OPTIMANORM");
		DbUtils.bind(stmt, plantDepartmentID, day(n), n.getNormQuantity(), sysUserID, SqlRows.now(), id);
		stmt.executeUpdate();
		n.setID(id);
		n.setPlantDepartmentID(plantDepartmentID);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long plantDepartmentID, OptimaNorm n, long sysUserID) throws Exception {
		DbUtils.bind(stmt, plantDepartmentID, day(n), n.getNormQuantity(), sysUserID, SqlRows.now(), n.getID());
		// Zero rows updated means no row has this id, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static OptimaNorm read(Object[] row) {
		OptimaNorm n = new OptimaNorm(SqlRows.toLong(row[0]));
		n.setPlantDepartmentID(SqlRows.toLong(row[1]));
		// A NULL DAY_ID becomes no day rather than a Day with id 0.
		n.setDay(row[2] == null ? null : new Day(SqlRows.toLong(row[2])));
		n.setNormQuantity(SqlRows.toLong(row[3]));
		n.setSystemUserID(SqlRows.toLong(row[4]));
		n.setTimestamp(SqlRows.toTimestamp(row[5]));
		n.setDbFlag(' ');
		return n;
	}

	/**
	 * The text is appended straight after SELECT's alias N, so it must start with a join or a
	 * where clause.
	 */
	private static ArrayList<OptimaNorm> query(String where, Object... params) throws ServerArchipelException {
		ArrayList<OptimaNorm> list = new ArrayList<OptimaNorm>();
		for (Object[] row : SqlRows.rows(SELECT + where, params)) {
			list.add(read(row));
		}
		return list;
	}

	@Override
	public void loadInfo(OptimaNorm n) throws ServerArchipelException {
		// A missing row is reported through the handler; if that returns, the norm keeps its
		// current values.
		ArrayList<OptimaNorm> list = query("where N.OPTIMANORM_ID = ?", n.getID());
		if (list.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		OptimaNorm found = list.get(0);
		n.setPlantDepartmentID(found.getPlantDepartmentID());
		n.setDay(found.getDay());
		n.setNormQuantity(found.getNormQuantity());
		n.setSystemUserID(found.getSystemUserID());
		n.setTimestamp(found.getTimestamp());
		n.setDbFlag(' ');
	}

	/** The norms of the plant department, by day. */
	@Override
	public ArrayList<OptimaNorm> loadAll(long plantDepartmentID) throws ServerArchipelException {
		// The left join keeps norms without a day. They sort wherever the database places a NULL
		// DAYNUMBER, and then by id.
		return query("left join DAY D on D.DAY_ID = N.DAY_ID where N.PLANTDEPARTMENT_ID = ? order by D.DAYNUMBER, N.OPTIMANORM_ID", plantDepartmentID);
	}

	/** The norms of all plant departments of the plant for the day, by plant department code. */
	@Override
	public ArrayList getAllOptimaNormOnDay(long plantID, long dayID) throws ServerArchipelException {
		// The inner join keeps only norms of departments belonging to the given plant.
		return query("join PLANTDEPARTMENT P on P.PLANTDEPARTMENT_ID = N.PLANTDEPARTMENT_ID where P.PLANT_ID = ? and N.DAY_ID = ? order by P.CODE, N.OPTIMANORM_ID",
				plantID, dayID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Returns 0 for any object that is not an OptimaNorm.
		return po instanceof OptimaNorm ? ((OptimaNorm) po).getPlantDepartmentID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "OPTIMANORM " + po.getID();
	}
}
