/*
 * Checks a scan station's counters and signal lights through the configuration manager on a nested
 * server session. The class setup seeds one workstation with stored counters and a signal lights
 * set, three set components on two positions, a flag on the first component, and three scans of
 * the counted type. The first test compares the stored counters with the total counted from scans,
 * then writes new counters and reads them back. The second test reads the lights per position, for
 * this station and for a remote client's current station, and then reads the set from the station
 * list.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.EmployeeDialogCheckTest;
import obvatia.bl.scan.SignalLightsPosition;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: a scan station's counters are read (the day total counted from today's scans of the counted
 * transaction type, or as stored for residentials) and stored through the configuration manager
 * (server session); the signal lights of a station come per position with the events and flags
 * that light it (also for the station a client is logged in at), and the station list shows the
 * station's signal lights set. Ids 8900100...
 */
public class WorkstationCountAndSignalsTest {

    /**
     * The station and its signal lights set share one id value in different tables.
     */
    private static final long WS = 8900101L;
    private static final long SET = 8900101L;
    /**
     * Both scans made now and the one dated 2020 use this transaction type.
     */
    private static final int COUNTED_TYPE = 8900101;
    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The stored counters are day total 40, batch total 5, batch 891001 and weight 12.5, with
        // today's CURRENT_DATE as the count date.
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP,"
                + " SIGNALLIGHTSSET_ID, COUNTDATE, BATCHTOTAL, DAYTOTAL, CURRENTBATCHNO, CURRENTBATCHWEIGHT)"
                + " values (?, 'PC89-SIG', 'Signal station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP, ?, CURRENT_DATE, 5, 40, '891001', 12.5)", WS, SET);
        TestServer.update("insert into SIGNALLIGHTSSET (SIGNALLIGHTSSET_ID, CODE, DESCRIPTION) values (?, 'PC89SET', 'Two lights')", SET);
        // Position 1 lights on event 10; position 2 has two components, for events 20 and 21.
        component(8900101L, 1, 10);
        component(8900102L, 2, 20);
        component(8900103L, 2, 21);
        TestServer.update("insert into FLAG (FLAG_ID, CODE, ACTIVE) values (8900101, 'PC89RED', 'Y')");
        // Only the position 1 component gets a flag, so position 2 must report no flags.
        TestServer.update("insert into SIGNALLIGHTSSETCOMPONENTFLAG (SIGNALLIGHTSSETCOMPONENT_ID, FLAG_ID) values (8900101, 8900101)");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String scan = "insert into SCAN (SCAN_ID, TRANSACTIONTYPE_ID, CUSTOMER_LINK_ID, SCANTIMESTAMP) values (?, ?, ?, ?)";
        TestServer.update(scan, 8900101L, COUNTED_TYPE, 8900101L, now);
        TestServer.update(scan, 8900102L, COUNTED_TYPE, 8900102L, now);
        // This scan is dated 2020, so it is left out of today's count.
        TestServer.update(scan, 8900103L, COUNTED_TYPE, 8900101L, Timestamp.valueOf("2020-01-01 10:00:00"));
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IConfigurationMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void component(long id, int position, int event) throws Exception {
        TestServer.update("insert into SIGNALLIGHTSSETCOMPONENT (SIGNALLIGHTSSETCOMPONENT_ID, SIGNALLIGHTSSET_ID, POSITION, EVENT) values (?, ?, ?, ?)",
                id, SET, position, event);
    }

    @Test
    public void dayTotalIsCountedFromTodaysScansAndTheCountersAreStored() throws Exception {
        // For residentials the counters are returned as stored, so the day total is 40, not a
        // count of scans.
        CountInfo residential = mgr.getCountInfoForResidentials(WS, COUNTED_TYPE);
        assertEquals("stored day total", "40|5|891001|12.5", residential.getDayTotal() + "|" + residential.getBatchTotal() + "|"
                + residential.getCurrentBatchNo() + "|" + residential.getCurrentBatchWeight());
        CountInfo info = mgr.getCountInfo(WS, COUNTED_TYPE);
        // Two of the three scans are from today, so the counted day total is 2.
        assertEquals("today's scans of the counted type", 2, info.getDayTotal());

        info.setBatchTotal(6);
        info.setDayTotal(3);
        info.setCurrentBatchNo("891002");
        info.setCurrentBatchWeight(20.0);
        info.setCountDate(Date.valueOf("2026-01-05"));
        // Writes every changed counter and the count date; the residential read below shows what
        // was stored.
        mgr.updateCountInfo(info);
        CountInfo stored = mgr.getCountInfoForResidentials(WS, COUNTED_TYPE);
        // Trace: 3|6|891002|20.0|2026-01-05; the weight prints as 20.0 because it was set as a
        // double.
        assertEquals("3|6|891002|20.0|2026-01-05", stored.getDayTotal() + "|" + stored.getBatchTotal() + "|" + stored.getCurrentBatchNo() + "|"
                + stored.getCurrentBatchWeight() + "|" + stored.getCountDate());
    }

    @Test
    public void signalLightsComePerPositionWithTheirEventsAndFlags() throws Exception {
        ArrayList<?> positions = mgr.getSignalsComponentsPerWS(WS);
        // The three components fall on two positions, so two entries come back, in position order.
        assertEquals(2, positions.size());
        SignalLightsPosition first = (SignalLightsPosition) positions.get(0);
        SignalLightsPosition second = (SignalLightsPosition) positions.get(1);
        // Position 1 has the single event 10 and the flag PC89RED; position 2 gathers events 20
        // and 21 and has no flags.
        assertEquals("1|[10]|PC89RED", first.getPosition() + "|" + first.getEvents() + "|" + first.getFlags().get(0).getCode());
        assertEquals("2|[20, 21]|0", second.getPosition() + "|" + second.getEvents() + "|" + second.getFlags().size());

        // a client logged in at a station with the same set gets its lights as the current station's
        IConfigurationMgr remote = EmployeeDialogCheckTest.remoteMgr(IConfigurationMgr.class, 8900102L, "PC89SIGU");
        // The set is given to station 8900102 after the remote manager exists and before the call,
        // and the call still finds both positions.
        TestServer.update("update WORKSTATION set SIGNALLIGHTSSET_ID = ? where WORKSTATION_ID = 8900102", SET);
        assertEquals(2, remote.getSignalsComponentsPerCurrentWS().size());

        SelectionCriteria byCode = new SelectionCriteria();
        // The code condition picks out only the seeded station, whose loaded signal lights set
        // must have code PC89SET.
        byCode.addCondition("code", 1, "PC89-SIG", 9);
        ArrayList<?> stations = mgr.getAllWorkstations(byCode);
        assertEquals(1, stations.size());
        assertEquals("PC89SET", ((Workstation) stations.get(0)).getSignalLightsSet().getCode());
    }
}
