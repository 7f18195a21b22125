/*
 * Maps GAINLOSTREASON rows to GainLostReason objects and back. The two reason flags are stored as
 * "Y"/"N" text. The per-language descriptions are handled by the injected description helper,
 * which initialize binds to GAINLOSTREASON_DESC once construction is done. The constructor fills
 * the SQL fields inherited from PersistenceDelegate. loadInfo, create and store receive a
 * statement and bind parameters in the column order of LOAD, CREATE and STORE. Every read fills
 * the row and then loads its descriptions, which costs one extra lookup per reason.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GainLostReason;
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
 * Persistence delegate of the reasons why a customer or product was gained or lost (table
 * GAINLOSTREASON, descriptions in GAINLOSTREASON_DESC).
 */
@Repository
public class PDGainLostReason extends PersistenceDelegate<GainLostReason> implements IPDGainLostReason {

	/**
	 * fill reads these columns by position (1 id, 2 code, 3 gain flag, 4 lost flag, 5 user, 6
	 * timestamp), and LOAD reuses this select, so the order must not change.
	 */
	private static final String SELECT = "select GAINLOSTREASON_ID, CODE, GAINREASON, LOSTREASON, SYSTEMUSER_ID, TIMESTAMP from GAINLOSTREASON";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDGainLostReason(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLENAME = "GAINLOSTREASON";
		TABLENAME_ID = "GAINLOSTREASON_ID";
		// The placeholders must follow the bind order in create, with the id first. STORE puts the
		// id last to match the bind in store.
		CREATE = "insert into GAINLOSTREASON (GAINLOSTREASON_ID, CODE, GAINREASON, LOSTREASON, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update GAINLOSTREASON set CODE = ?, GAINREASON = ?, LOSTREASON = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GAINLOSTREASON_ID = ?";
		LOAD = SELECT + " where GAINLOSTREASON_ID = ?";
		REMOVE = "delete from GAINLOSTREASON where GAINLOSTREASON_ID = ?";
	}

	@PostConstruct
	public void initialize() {
		// Runs after constructor injection, so the helper knows its description table before any
		// load or store asks it for descriptions.
		pdDescriptionObject.initialize("GAINLOSTREASON_DESC");
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("id")) {
			return "GAINLOSTREASON_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "CODE";
		}
		if (property.equalsIgnoreCase("gainReason")) {
			return "GAINREASON";
		}
		if (property.equalsIgnoreCase("lostReason")) {
			return "LOSTREASON";
		}
		// Only these four names, matched ignoring case, are known; any other, such as "timestamp",
		// throws.
		throw new IllegalArgumentException("Wrong property : " + property + " in PDGainLostReason");
	}

	private void fill(ResultSet rs, GainLostReason glr) throws SQLException {
		glr.setID(rs.getLong(1));
		glr.setCode(rs.getString(2));
		// Anything other than exactly "Y" reads as false, including null and "y".
		glr.setGainReason("Y".equals(rs.getString(3)));
		glr.setLostReason("Y".equals(rs.getString(4)));
		glr.setSystemUserID(rs.getLong(5));
		glr.setTimestamp(rs.getTimestamp(6));
	}

	private ArrayList<GainLostReason> query(String sql, SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GainLostReason> al = new ArrayList<GainLostReason>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				// Without criteria nothing is bound, so the SQL must then have no placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				GainLostReason glr = new GainLostReason();
				fill(rs, glr);
				glr.setAllDescriptions(pdDescriptionObject.loadDescriptions(glr.getID()));
				al.add(glr);
			}
		} catch (Exception e) {
			// If the handler returns without throwing, the reasons read so far are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<GainLostReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where clause also drops the criteria, so that query binds nothing for the plain
		// select.
		String where = sc == null ? null : getSQLWhere(sc);
		return query(SELECT + (where == null ? "" : " where " + where) + " order by CODE", where == null ? null : sc);
	}

	/** All gain and lost reasons with their descriptions, by code, for the route assistant. */
	@Override
	public ArrayList getAllGainLostReasonCodesForPDA() throws ServerArchipelException {
		return query(SELECT + " order by CODE", null);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GainLostReason glr) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, glr.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An id with no row is turned into a SQLException carrying the handler's no-data
				// code.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, glr);
			glr.setAllDescriptions(pdDescriptionObject.loadDescriptions(glr.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, GainLostReason glr, long sysUserID) throws Exception {
		// The id is taken before the insert and set on the object only after executeUpdate
		// succeeds. The descriptions are then stored under that new id.
		long id = getTableNextID(Transaction.getConnection(), "GAINLOSTREASON");
		DbUtils.bind(stmt, id, glr.getCode(), glr.isGainReason() ? "Y" : "N", glr.isLostReason() ? "Y" : "N", sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		glr.setID(id);
		pdDescriptionObject.storeDescriptions(id, sysUserID, glr.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GainLostReason glr, long sysUserID) throws Exception {
		DbUtils.bind(stmt, glr.getCode(), glr.isGainReason() ? "Y" : "N", glr.isLostReason() ? "Y" : "N", sysUserID,
				new Timestamp(System.currentTimeMillis()), glr.getID());
		// Zero updated rows means the id has no row. This is reported as no data, and the
		// descriptions are not stored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		pdDescriptionObject.storeDescriptions(glr.getID(), sysUserID, glr.getAllDescriptions());
	}
}
