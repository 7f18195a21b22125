/*
 * Persists regions as a code row in REGION plus per-language texts that a
 * DescriptionObjectPDHelper keeps in REGION_DESC. The constructor sets the table names and SQL for
 * the PersistenceDelegate base. initialize then binds the injected helper to the description
 * table, which must happen before any description is loaded or stored. Single loads and writes
 * handle both the region row and its descriptions, while getCollection reads region rows only.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Region;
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
 * Persistence delegate of the regions that group business units (table REGION, descriptions per language
 * in REGION_DESC); a business unit loads its region with its details.
 */
@Repository
public class PDRegion extends PersistenceDelegate<Region> implements IPDRegion {

	private static final String COLUMNS = "REGION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDRegion(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// The table name and id column, together with the SQL strings, configure the base class
		// for this table.
		TABLENAME = "REGION";
		TABLENAME_ID = "REGION_ID";
		CREATE = "insert into REGION (REGION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update REGION set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REGION_ID = ?";
		LOAD = "select " + COLUMNS + " from REGION where REGION_ID = ?";
		REMOVE = "delete from REGION where REGION_ID = ?";
	}

	@PostConstruct
	public void initialize() {
		// Runs after construction and injection, pointing the helper at REGION_DESC before it is
		// used.
		pdDescriptionObject.initialize("REGION_DESC");
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Property names match without regard to case, so "ID" and "Code" are accepted too.
		if (property.equalsIgnoreCase("id")) {
			return "REGION_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "CODE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDRegion");
	}

	@Override
	public ArrayList<Region> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object lists every region, ordered by code.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Region> list = new ArrayList<Region>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from REGION"
					+ (where == null ? "" : " where " + where) + " order by CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Region po = new Region(rs.getLong(1));
				// Descriptions are not read here; only loadInfo fills them.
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
	public void loadInfo(PreparedStatement stmt, Region po) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, po);
			// Descriptions are loaded only after the row is found, so a missing region fails
			// before the helper is queried.
			po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, Region po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public long create(PreparedStatement stmt, Region po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "REGION");
		DbUtils.bind(stmt, id, po.getCode(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The new id is set on the region before its descriptions are stored, so the descriptions
		// are saved under that id.
		po.setID(id);
		pdDescriptionObject.storeDescriptions(id, sysUserID, po.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Region po, long sysUserID) throws Exception {
		DbUtils.bind(stmt, po.getCode(), sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// When no row matches, the exception is thrown before any description is written.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}
}
