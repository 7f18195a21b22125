/*
 * Stores and reads LICENSEINFOEVENT rows through the statements set up for the PersistenceDelegate
 * base. Insert and update bind the same array from values, with the event id last in both, which
 * is why the insert lists LICENSEINFOEVENT_ID at the end. Reads go through SqlRows helpers or a
 * criteria query, and toEvents turns the raw rows into events whose licence and server carry ids
 * only. The sequence and latest-licence queries treat a server id of 0 or less as "no server" and
 * match NULL.
 */
package obvatia.dal.applicationaccess;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.bl.applicationaccess.LicenseInfoEvent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the licence activation events (table LICENSEINFOEVENT): per application
 * server, which stored licence became active when, numbered per licence and server. The events are
 * a record of activations; the licence checks themselves are made elsewhere.
 */
@Repository
public class PDLicenseInfoEvent extends PersistenceDelegate<LicenseInfoEvent> implements IPDLicenseInfoEvent {

	/**
	 * The column order is the row layout toEvents expects: index 0 is the event id and index 6 is
	 * the timestamp.
	 */
	private static final String SELECT = "select LICENSEINFOEVENT_ID, LICENSEINFO_ID, APPLICATIONSERVER_ID, ACTIVATIONTIMESTAMP, SEQUENCENUMBER, "
			+ "SYSTEMUSER_ID, TIMESTAMP from LICENSEINFOEVENT ";

	/**
	 * LOCK_AND_GET_UPD_INFO reads the user and timestamp with FOR UPDATE, which locks the row
	 * until the transaction ends.
	 */
	public PDLicenseInfoEvent() {
		CREATE = "insert into LICENSEINFOEVENT (LICENSEINFO_ID, APPLICATIONSERVER_ID, ACTIVATIONTIMESTAMP, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP, "
				+ "LICENSEINFOEVENT_ID) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update LICENSEINFOEVENT set LICENSEINFO_ID = ?, APPLICATIONSERVER_ID = ?, ACTIVATIONTIMESTAMP = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where LICENSEINFOEVENT_ID = ?";
		REMOVE = "delete from LICENSEINFOEVENT where LICENSEINFOEVENT_ID = ?";
		LOAD = SELECT + "where LICENSEINFOEVENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LICENSEINFOEVENT where LICENSEINFOEVENT_ID = ? for update";
	}

	/**
	 * Values come in the order shared by CREATE and STORE: licence, server, activation time,
	 * sequence, user, current time, id. Missing links become null, and the row timestamp is always
	 * now(), not the event's own.
	 */
	private static Object[] values(LicenseInfoEvent event, long sysUserID, long id) {
		return new Object[] {event.getLicenseInfo() != null ? fk(event.getLicenseInfo().getID()) : null,
				event.getApplicationServer() != null ? fk(event.getApplicationServer().getID()) : null, event.getActivationTimestamp(),
				event.getSequenceNumber(), sysUserID, now(), id};
	}

	@Override
	public long create(PreparedStatement stmt, LicenseInfoEvent event, long sysUserID) throws Exception {
		// The id is set on the event before binding and goes into the last slot. The insert's row
		// count is not checked.
		long id = getTableNextID(Transaction.getConnection(), "LICENSEINFOEVENT");
		event.setID(id);
		DbUtils.bind(stmt, values(event, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LicenseInfoEvent event, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(event, sysUserID, event.getID()));
		// Zero rows updated means no row has this id, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LicenseInfoEvent event) throws Exception {
		// The row is read again with LOAD through rows, and its fields are copied onto the
		// caller's event; no row throws NO_DATA_FOUND.
		ArrayList<LicenseInfoEvent> found = toEvents(rows(LOAD, event.getID()));
		if (found.isEmpty()) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		LicenseInfoEvent row = found.get(0);
		event.setLicenseInfo(row.getLicenseInfo());
		event.setApplicationServer(row.getApplicationServer());
		event.setActivationTimestamp(row.getActivationTimestamp());
		event.setSequenceNumber(row.getSequenceNumber());
		event.setSystemUserID(row.getSystemUserID());
		event.setTimestamp(row.getTimestamp());
	}

	/**
	 * Nullable licence and server columns become null links instead of objects with id 0.
	 */
	private static ArrayList<LicenseInfoEvent> toEvents(ArrayList<Object[]> rows) {
		ArrayList<LicenseInfoEvent> list = new ArrayList<LicenseInfoEvent>();
		for (Object[] row : rows) {
			LicenseInfoEvent event = new LicenseInfoEvent(toLong(row[0]));
			event.setLicenseInfo(row[1] != null ? new LicenseInfo(toLong(row[1])) : null);
			event.setApplicationServer(row[2] != null ? new ApplicationServer(toLong(row[2])) : null);
			event.setActivationTimestamp(toTimestamp(row[3]));
			event.setSequenceNumber(toLong(row[4]));
			event.setSystemUserID(toLong(row[5]));
			event.setTimestamp(toTimestamp(row[6]));
			list.add(event);
		}
		return list;
	}

	@Override
	public ArrayList<LicenseInfoEvent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try {
			// A null where clause means the criteria add no filter. In that case nothing is bound
			// and every event is read.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by LICENSEINFOEVENT_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are kept raw with getObject, except the two timestamps, so toEvents can
				// test for NULL. After a handled error, the rows read so far are still converted.
				rows.add(new Object[] {rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getTimestamp(4), rs.getObject(5), rs.getObject(6),
						rs.getTimestamp(7)});
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return toEvents(rows);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these four properties can be used in selection criteria; any other name throws
		// IllegalArgumentException.
		if (property.equals("id")) return "LICENSEINFOEVENT_ID";
		if (property.equals("licenseInfo")) return "LICENSEINFO_ID";
		if (property.equals("applicationServer")) return "APPLICATIONSERVER_ID";
		if (property.equals("sequenceNumber")) return "SEQUENCENUMBER";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Highest sequence number of the events of the licence on the server (an unregistered server,
	 * -1, has its events without a server), 0 without events.
	 */
	@Override
	public long getSequenceNumberForLicenseInfoAndApplicationServer(long licenseInfoID, long applicationServerID) throws ServerArchipelException {
		// max over no matching rows yields one NULL row, which comes back as 0, as the method's
		// doc states.
		return firstLong("select max(SEQUENCENUMBER) from LICENSEINFOEVENT where LICENSEINFO_ID = ? and " + serverCondition(applicationServerID),
				serverParams(licenseInfoID, applicationServerID));
	}

	/** ID of the licence of the latest event of the server, 0 without events. */
	@Override
	public long getLatestLicenseInfoID(long applicationServerID) throws ServerArchipelException {
		// Takes the newest activation first, with ties broken by the higher event id; firstLong
		// takes the licence of that first row.
		return firstLong("select LICENSEINFO_ID from LICENSEINFOEVENT where " + serverCondition(applicationServerID)
				+ " order by ACTIVATIONTIMESTAMP desc, LICENSEINFOEVENT_ID desc", serverParams(null, applicationServerID));
	}

	private static String serverCondition(long applicationServerID) {
		// Example: server 5 gives "APPLICATIONSERVER_ID = ?" with 5 bound, while 0 or -1 gives "is
		// null" with no parameter, so serverParams must leave the server out in that case.
		return applicationServerID > 0 ? "APPLICATIONSERVER_ID = ?" : "APPLICATIONSERVER_ID is null";
	}

	/**
	 * Parameters follow the query order: the licence first when it is given (null skips it), then
	 * the server only when it is above 0. For example, (7, -1) gives [7], and (null, 5) gives [5].
	 */
	private static Object[] serverParams(Long licenseInfoID, long applicationServerID) {
		ArrayList<Object> params = new ArrayList<Object>();
		if (licenseInfoID != null) {
			params.add(licenseInfoID);
		}
		if (applicationServerID > 0) {
			params.add(applicationServerID);
		}
		return params.toArray();
	}
}
