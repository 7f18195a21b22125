package obvatia.bl.applicationaccess;

import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * E-mails the container usage report of every stop that asks for it (plant process 130). The
 * stops come with the container usage e-mail status 1 (PDF still to be made) or 2 (PDF made);
 * a stop whose report was sent gets status {@link #EMAIL_STATUS_SENT}, and its route control takes
 * the lowest status still open among its stops.
 */
@Service
@Scope("prototype")
public class SendContainerUsageReportsByEmail extends SendReportsByEmail {

	/**
	 * Container usage e-mail status of a stop whose report was sent.
	 */
	public static final int EMAIL_STATUS_SENT = 3;

	private final IPDStop pdStop;

	private final IPDRouteControl pdRouteControl;

	/**
	 * Route control of every stop read, to update its status when the stop is sent.
	 */
	private final Map<Long, Long> routeControlPerStop = new HashMap<Long, Long>();

	@Autowired
	public SendContainerUsageReportsByEmail(IPDStop pdStop, IPDRouteControl pdRouteControl) {
		this.pdStop = pdStop;
		this.pdRouteControl = pdRouteControl;
	}

	@Override
	protected ReportType getReportType() {
		return ReportType.CONTAINERUSAGE;
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcess(long plantID) throws Exception {
		// Every stop read is remembered with its route control so updateEmailStatusToSent can find
		// that route control later.
		return remember(pdStop.getStopsForContainerUsageReport(plantID));
	}

	/**
	 * The given stops (IDs), as far as they wait for their report in the plant of the session.
	 */
	@Override
	protected ArrayList<POEmailEntity> getDataToProcessFromClient(ArrayList persistentObjectIds) throws Exception {
		ArrayList<POEmailEntity> result = new ArrayList<POEmailEntity>();
		if (persistentObjectIds == null || persistentObjectIds.isEmpty()) {
			return result;
		}
		Set<Long> wanted = new HashSet<Long>();
		// Numbers are taken as they are; anything else non-null is trimmed and parsed as a long,
		// and a non-numeric value throws NumberFormatException.
		for (Object id : persistentObjectIds) {
			if (id instanceof Number) {
				wanted.add(Long.valueOf(((Number) id).longValue()));
			} else if (id != null) {
				wanted.add(Long.valueOf(String.valueOf(id).trim()));
			}
		}
		Session session = AppServer.getCurrentSession();
		long plantID = session.getCurrentBusinessUnit().getPlant().getID();
		ArrayList<POEmailEntity> stops = pdStop.getStopsForContainerUsageReport(plantID);
		// A null result from the delegate gives an empty list.
		if (stops != null) {
			for (POEmailEntity stop : stops) {
				if (wanted.contains(Long.valueOf(stop.getID()))) {
					result.add(stop);
				}
			}
		}
		// Only the matching stops are remembered, not every stop read.
		return remember(result);
	}

	@Override
	protected void updateEmailStatusToSent(long entityId) throws Exception {
		pdStop.updateColumn("STOP", "EMAILSTATUSCNTUSAGERPT", entityId, Integer.valueOf(EMAIL_STATUS_SENT), Types.INTEGER);
		// Only stops read through this instance are in the map, so any other stop gets its own
		// status but leaves its route control unchanged.
		Long routeControlID = routeControlPerStop.get(Long.valueOf(entityId));
		if (routeControlID != null) {
			// This runs only after the stop's own status has been written.
			pdRouteControl.updateEmailCNTUsageRpt(routeControlID.longValue(), true);
		}
	}

	/**
	 * Null becomes an empty list. If a stop is read twice, the route control read last is kept.
	 */
	private ArrayList<POEmailEntity> remember(ArrayList<POEmailEntity> stops) {
		if (stops == null) {
			return new ArrayList<POEmailEntity>();
		}
		for (POEmailEntity stop : stops) {
			routeControlPerStop.put(Long.valueOf(stop.getID()), Long.valueOf(stop.getRouteControlID()));
		}
		return stops;
	}
}
