/*
 * Reads and writes repair types in REPAIRTYPE through the PersistenceDelegate base. The
 * constructor fills the SQL templates, and create, store and loadInfo bind and run them. read maps
 * a row by column position. The lookup methods all go through the private select, which keeps the
 * column layout, and they filter on active = 'Y' plus DEFAULTFOR, SELECTABLEFOR, category or a
 * linked table, each sorted by code.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RepairType;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repair types (table REPAIRTYPE): the repairs and variable services registered on garments, with
 * their default time in minutes. SELECTABLEFOR says where a type is offered (0 = everywhere,
 * 1 = scan, 2 = repair), DEFAULTFOR where it is preselected or added automatically (0 = nowhere).
 */
@Repository
public class PDRepairType extends PersistenceDelegate<RepairType> implements IPDRepairType {

	/**
	 * Positions 1 to 9 here are the positions read uses and the bind order in create.
	 */
	private static final String COLUMNS = " rt.repairtype_id, rt.code, rt.active, rt.category, rt.defaultfor, rt.defaulttime, rt.selectablefor, rt.systemuser_id, rt.timestamp ";

	public PDRepairType() {
		TABLENAME = "REPAIRTYPE";
		TABLENAME_ID = "REPAIRTYPE_ID";
		// getParams(9) must match the nine columns left after removing the rt. alias.
		CREATE = "insert into REPAIRTYPE (" + COLUMNS.replace("rt.", "") + ") values (" + getParams(9) + ")";
		LOAD = "select" + COLUMNS + " from REPAIRTYPE rt where rt.repairtype_id = ? ";
		STORE = "update REPAIRTYPE set code = ?, active = ?, category = ?, defaultfor = ?, defaulttime = ?, selectablefor = ?, systemuser_id = ?, timestamp = ?"
				+ " where repairtype_id = ? ";
		REMOVE = "delete from REPAIRTYPE where repairtype_id = ? ";
		// Selects the last user and timestamp of the row while locking it with for update until
		// the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from REPAIRTYPE where repairtype_id = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, RepairType t, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_REPAIRTYPE");
		// Active is stored as Y or N, and the binds follow the COLUMNS order.
		DbUtils.bind(stmt, id, t.getCode(), t.isActive() ? "Y" : "N", t.getCategory(), t.getDefaultFor(), t.getDefaultTime(), t.getSelectableFor(), sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		t.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RepairType t, long sysUserID) throws Exception {
		DbUtils.bind(stmt, t.getCode(), t.isActive() ? "Y" : "N", t.getCategory(), t.getDefaultFor(), t.getDefaultTime(), t.getSelectableFor(), sysUserID,
				new Timestamp(System.currentTimeMillis()), t.getID());
		// No updated row means the ID does not exist, which raises NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RepairType t) throws Exception {
		stmt.setLong(1, t.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, t);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Column 1 is skipped because the ID is already on t; active is true only for the exact string
	 * Y.
	 */
	private static void read(ResultSet rs, RepairType t) throws SQLException {
		t.setCode(rs.getString(2));
		t.setActive("Y".equals(rs.getString(3)));
		t.setCategory(rs.getInt(4));
		t.setDefaultFor(rs.getInt(5));
		t.setDefaultTime(rs.getInt(6));
		t.setSelectableFor(rs.getInt(7));
		t.setSystemUserID(rs.getLong(8));
		t.setTimestamp(rs.getTimestamp(9));
	}

	/**
	 * On any exception the handler is called and, if it returns, the rows read so far are
	 * returned.
	 */
	private ArrayList<RepairType> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<RepairType> list = new ArrayList<RepairType>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from REPAIRTYPE rt " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RepairType t = new RepairType(rs.getLong(1));
				read(rs, t);
				list.add(t);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without criteria, this returns all types ordered by code, whether active or not.
		if (where == null || where.trim().length() == 0) {
			return select("order by rt.code");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from REPAIRTYPE rt where " + where + " order by rt.code");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RepairType t = new RepairType(rs.getLong(1));
				read(rs, t);
				list.add(t);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The active types preselected somewhere (DEFAULTFOR above 0). */
	@Override
	public List<RepairType> getAllRepairTypesDefaultFor() throws ServerArchipelException {
		// Covers every DEFAULTFOR value above 0, so it includes the auto-add value 1.
		return select("where rt.active = 'Y' and rt.defaultfor > 0 order by rt.code");
	}

	/** The active types added automatically to every repair registration (DEFAULTFOR 1). */
	@Override
	public ArrayList getAllAutoAddRepairTypes(long uniqueItemID) throws ServerArchipelException {
		return select("where rt.active = 'Y' and rt.defaultfor = 1 order by rt.code");
	}

	/**
	 * The types added automatically for the customer's item: those of every customer, and those
	 * the customer has a repair price for.
	 */
	@Override
	public ArrayList getAllAutoAddRepairTypes(long uniqueItemID, long customerID) throws ServerArchipelException {
		// A category of 0 marks a type for every customer. Other categories need a
		// CUSTOMERREPAIRPRICE row for this customer, tested with exists so several price rows
		// cannot repeat the type.
		return select("where rt.active = 'Y' and rt.defaultfor = 1 and (rt.category = 0 or exists (select 1 from CUSTOMERREPAIRPRICE crp"
				+ " where crp.repairtype_id = rt.repairtype_id and crp.customer_id = ?)) order by rt.code", customerID);
	}

	/** The active types selectable where asked (scan or repair), or everywhere (0). */
	@Override
	public ArrayList getCollectionForCombo(int obj_scanOrRepair) throws ServerArchipelException {
		// Passing 1 gives types with SELECTABLEFOR 0 or 1; passing 0 matches only SELECTABLEFOR 0.
		return select("where rt.active = 'Y' and (rt.selectablefor = 0 or rt.selectablefor = ?) order by rt.code", obj_scanOrRepair);
	}

	@Override
	public ArrayList getCollectionForCombo(int obj_scanOrRepair, Integer category) throws ServerArchipelException {
		// A null category drops the category filter.
		if (category == null) {
			return getCollectionForCombo(obj_scanOrRepair);
		}
		return select("where rt.active = 'Y' and (rt.selectablefor = 0 or rt.selectablefor = ?) and rt.category = ? order by rt.code", obj_scanOrRepair, category);
	}

	/** The types of the modification group of the repair pointer (the automatic repair flag's group). */
	@Override
	public ArrayList<RepairType> getCollectionForRepairPointer(long repairPointerID) throws ServerArchipelException {
		// The repair pointer ID is matched against MODIFICATIONGROUP_ID, and in keeps each type
		// once even if the group lists it twice.
		return select("where rt.active = 'Y' and rt.repairtype_id in (select mg.repairtype_id from MODIFICATIONGROUP mg where mg.modificationgroup_id = ?)"
				+ " order by rt.code", repairPointerID);
	}
}
