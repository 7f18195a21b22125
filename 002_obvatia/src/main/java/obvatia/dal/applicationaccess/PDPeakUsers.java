package obvatia.dal.applicationaccess;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PeakUsers;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.sql.Date;

import org.springframework.stereotype.Repository;

/**
 * Reads the peak users per application server and day (table PEAKUSERS, written by
 * ApplicationAccessMgr as users log in and licences are read).
 */
@Repository
public class PDPeakUsers implements IPDPeakUsers {

	/**
	 * toPeakUsers reads the columns by position in this order.
	 */
	private static final String SELECT = "select SERVERNAME, SERVERPORT, PEAKDATE, SINGLEUSERS, FULLUSERS, SINGLELICENSES, FULLLICENSES from PEAKUSERS ";

	/** Rows of the server from the given day on, oldest first. */
	@Override
	public ArrayList getPeakUsers(String serverName, int serverPort, Date dateFrom) throws ServerArchipelException {
		return toPeakUsers(rows(SELECT + "where SERVERNAME = ? and SERVERPORT = ? and PEAKDATE >= ? order by PEAKDATE",
				serverName, serverPort, toDate(dateFrom)));
	}

	/** Today's row of the server, null when the server has none yet. */
	@Override
	public PersistentObject getCurrentPeakUsers(String serverName, int serverPort) throws ServerArchipelException {
		// trunc(sysdate) is the database's date without time. It matches only rows whose PEAKDATE
		// has no time part.
		ArrayList<PeakUsers> list = toPeakUsers(rows(SELECT + "where SERVERNAME = ? and SERVERPORT = ? and PEAKDATE = trunc(sysdate)", serverName, serverPort));
		return list.isEmpty() ? null : list.get(0);
	}

	/** Today's rows of every server, by server. */
	@Override
	public ArrayList getActualPeakUsers() throws ServerArchipelException {
		return toPeakUsers(rows(SELECT + "where PEAKDATE = trunc(sysdate) order by SERVERNAME, SERVERPORT"));
	}

	/** The rows of every server on the given day (a date without time), by server. */
	@Override
	public ArrayList getHistoryPeakUsers(Date date) throws ServerArchipelException {
		return toPeakUsers(rows(SELECT + "where PEAKDATE = ? order by SERVERNAME, SERVERPORT", toDate(date)));
	}

	/**
	 * The numbers of the licence screen, today over every server: single-task users, full users,
	 * single-task licences, full licences (the licences as the highest any server holds).
	 */
	@Override
	public ArrayList<Integer> getDataForLicenseScreen() throws ServerArchipelException {
		// Users are summed over the servers, while licences take the highest value of any one
		// server. For example, servers with 3 and 5 single users and 10 single licences each give
		// 8 users and 10 licences. nvl counts a null column as 0.
		ArrayList<Object[]> rows = rows("select sum(nvl(SINGLEUSERS, 0)), sum(nvl(FULLUSERS, 0)), max(nvl(SINGLELICENSES, 0)), max(nvl(FULLLICENSES, 0)) "
				+ "from PEAKUSERS where PEAKDATE = trunc(sysdate)");
		ArrayList<Integer> data = new ArrayList<Integer>();
		// Always four values in the column order of the query, all 0 when no row comes back.
		for (int i = 0; i < 4; i++) {
			data.add(rows.isEmpty() ? 0 : toInt(rows.get(0)[i]));
		}
		return data;
	}

	private static ArrayList<PeakUsers> toPeakUsers(ArrayList<Object[]> rows) {
		ArrayList<PeakUsers> list = new ArrayList<PeakUsers>();
		for (Object[] row : rows) {
			PeakUsers peak = new PeakUsers();
			peak.setServerName(toStr(row[0]));
			peak.setServerPort(toInt(row[1]));
			peak.setPeakDate(toDate(row[2]));
			peak.setSingleUsers(toLong(row[3]));
			peak.setFullUsers(toLong(row[4]));
			peak.setSingleLicenses(toLong(row[5]));
			peak.setFullLicenses(toLong(row[6]));
			list.add(peak);
		}
		return list;
	}
}
