/*
 * Persists divisions: the DIVISION row holds the code, user and timestamp, and
 * DescriptionObjectPDHelper handles the per-language descriptions. initialize points the helper at
 * DIVISION_DESC after injection. Statements for the SQL set in the constructor arrive as
 * parameters of create, store and loadInfo. Each of these methods handles the main row first and
 * then loads or writes the descriptions through the helper. getCollection reads the same columns
 * into a list without descriptions.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Division;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the divisions that group business units (table DIVISION, descriptions per language
 * in DIVISION_DESC); a business unit loads its division with its details.
 */
@Repository
public class PDDivision extends PersistenceDelegate<Division> implements IPDDivision {

	/**
	 * read takes CODE, SYSTEMUSER_ID and TIMESTAMP from positions 2 to 4, so this order must stay;
	 * the id sits at position 1.
	 */
	private static final String COLUMNS = "DIVISION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDDivision(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLENAME = "DIVISION";
		TABLENAME_ID = "DIVISION_ID";
		CREATE = "insert into DIVISION (DIVISION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update DIVISION set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DIVISION_ID = ?";
		LOAD = "select " + COLUMNS + " from DIVISION where DIVISION_ID = ?";
		REMOVE = "delete from DIVISION where DIVISION_ID = ?";
	}

	/**
	 * Runs after construction, so the helper knows its description table before any load or store.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("DIVISION_DESC");
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Both property names are matched ignoring case; any other name throws.
		if (property.equalsIgnoreCase("id")) {
			return "DIVISION_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "CODE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDDivision");
	}

	@Override
	public ArrayList<Division> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria give every division, ordered by code.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Division> list = new ArrayList<Division>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from DIVISION"
					+ (where == null ? "" : " where " + where) + " order by CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// List entries get no descriptions; only loadInfo loads them.
				Division po = new Division(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Division po) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD has a single placeholder, the id.
			DbUtils.bind(stmt, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, po);
			// Descriptions are loaded only once the row is found; a missing row throws before the
			// helper is called.
			po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Leaves the id alone; the caller has already set it, either on construction or before the
	 * load.
	 */
	private static void read(ResultSet rs, Division po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public long create(PreparedStatement stmt, Division po, long sysUserID) throws Exception {
		// The new id is put on po before the descriptions are stored under it.
		long id = getTableNextID(Transaction.getConnection(), "DIVISION");
		DbUtils.bind(stmt, id, po.getCode(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		pdDescriptionObject.storeDescriptions(id, sysUserID, po.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Division po, long sysUserID) throws Exception {
		// Values follow the placeholder order of STORE: code, user, timestamp, then the id for the
		// where clause.
		DbUtils.bind(stmt, po.getCode(), sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row throws NO_DATA_FOUND, and the descriptions are then not written.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}
}
