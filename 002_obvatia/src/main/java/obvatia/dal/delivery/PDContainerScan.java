package obvatia.dal.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the container scans (table CONTAINERSCAN): each scan of a container
 * with the stay it entered (and the stay before), the scan station and time; NEXTCONTAINERSCAN_ID
 * links a scan to the scan that followed it.
 */
@Repository
public class PDContainerScan extends AbsDeliveryPD<ContainerScan> implements IPDContainerScan {

	public PDContainerScan() {
		// fill() reads these columns from r[1] onwards in this order, and values() must list them
		// in the same order.
		super("CONTAINERSCAN", "CONTAINER_ID", "PRIMARYID", "TRANSACTIONTYPE_ID", "BUSINESSUNIT_ID", "SCANSTATION", "DISTRIBUTIONPOINT_ID",
				"STAY_ID", "PREVSTAY_ID", "SCANTIMESTAMP", "SCANYEAR", "SCANWEEK", "DAYNO");
	}

	@Override
	protected ContainerScan newObject() {
		return new ContainerScan();
	}

	@Override
	protected Object[] values(ContainerScan s) {
		return new Object[] { ref(s.getContainer()), s.getPrimaryID(), ref(s.getTransactionTypeID()), ref(s.getBusinessUnit()), s.getScanStation(),
				ref(s.getDistributionPoint()), ref(s.getStay()), ref(s.getPrevStay()), s.getScanTimestamp(), Integer.valueOf(s.getYear()),
				Integer.valueOf(s.getWeek()), Integer.valueOf(s.getDayNo()) };
	}

	@Override
	protected void fill(Object[] r, ContainerScan s) {
		s.setContainer(r[1] == null ? null : new Container(asLong(r[1])));
		s.setPrimaryID(asString(r[2]));
		// A negative transaction type read from the row is stored as 0.
		s.setTransactionTypeID(Math.max(asLong(r[3]), 0L));
		s.setBusinessUnit(r[4] == null ? null : new BusinessUnit(asLong(r[4])));
		s.setScanStation(asString(r[5]));
		s.setDistributionPoint(r[6] == null ? null : new DistributionPoint(asLong(r[6])));
		s.setStay(r[7] == null ? null : new Stay(asLong(r[7])));
		s.setPrevStay(r[8] == null ? null : new Stay(asLong(r[8])));
		s.setScanTimestamp(asTimestamp(r[9]));
		s.setYear(asInt(r[10]));
		s.setWeek(asInt(r[11]));
		s.setDayNo(asInt(r[12]));
	}

	/** The last scan of the container with the ID code (its stay and previous stay), null when never scanned. */
	@Override
	public ContainerScan getCurrentAndPreviousStay(String idCode) throws ServerArchipelException {
		// Scans with the same timestamp are ordered by the higher CONTAINERSCAN_ID, so the row
		// inserted last counts as the latest scan.
		return first("where T.PRIMARYID = ? order by T.SCANTIMESTAMP desc, T.CONTAINERSCAN_ID desc", idCode);
	}

	/** The first scan of the container with the ID code after the time, null when none. */
	@Override
	public ContainerScan getNextContainerScan(Timestamp timestamp, String idCode) throws ServerArchipelException {
		// The comparison is strict, so a scan at exactly the given time is not returned. Ties go
		// to the lowest id.
		return first("where T.PRIMARYID = ? and T.SCANTIMESTAMP > ? order by T.SCANTIMESTAMP, T.CONTAINERSCAN_ID", idCode, timestamp);
	}

	/**
	 * Sets the previous stay of the scan when a scan is slotted in before it (RouteAssistantMobileWS
	 * passes the later scan and the stay of the new scan).
	 */
	@Override
	public void updateNextContainerScan(long containerScanID, long prevStayID) throws ServerArchipelException {
		update("update CONTAINERSCAN set PREVSTAY_ID = ? where CONTAINERSCAN_ID = ?", prevStayID, containerScanID);
	}

	/**
	 * Number of containers of the customer's distribution points whose last scan was made at the
	 * business unit (the delivery manager passes the business unit and the customer).
	 */
	@Override
	public long getNrOfInscannedContainersByCustomer(long businessUnitID, long customerID) throws ServerArchipelException {
		// A scan with no NEXTCONTAINERSCAN_ID is the last scan of its container. The distinct
		// count counts a container once even if it has several such scans. A business unit id of 0
		// or less counts every unit.
		return Math.max(oneLong("select count(distinct S.CONTAINER_ID) from CONTAINERSCAN S join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = "
				+ "S.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where S.NEXTCONTAINERSCAN_ID is null and "
				+ "D.CUSTOMER_ID = ? and (? <= 0 or S.BUSINESSUNIT_ID = ?)", customerID, businessUnitID, businessUnitID), 0L);
	}
}
