package obvatia.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.TestServer;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;

import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G27: the helper service writes several columns of one row at once, as the garment jobs do on
 * unique items (ShipmentProcedures, RAMobileGarmentScanReturn): a flag given as Boolean is
 * stored as Y/N, a null value clears its column, and the count of changed rows is answered (0
 * for an unknown row or nothing to change). Ids 9770501...
 */
public class HelperUpdateColumnsTest {

    private static final long WS = 9770501L;

    private static HelperService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, DATELASTUSED, SYSTEMUSER_ID,"
                + " TIMESTAMP) values (?, 'SRV13-HLP', 'Before', 1, 1, 'Y', CURRENT_TIMESTAMP, 1, CURRENT_TIMESTAMP)", WS);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(HelperService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void columnsOfTheRowAreWrittenTogether() throws Exception {
        final HashMap<String, Object> columns = new LinkedHashMap<String, Object>();
        columns.put("DESCRIPTION", "After");
        columns.put("ACTIVE", Boolean.FALSE);
        columns.put("DATELASTUSED", null);
        columns.put("TIMESTAMP", Timestamp.valueOf("2026-03-01 10:00:00"));
        assertEquals(1, (int) TestServer.inTransaction(() -> service.updateColumns("WORKSTATION", "WORKSTATION_ID", WS, columns)));
        assertEquals("After", TestServer.query("select DESCRIPTION from WORKSTATION where WORKSTATION_ID = ?", WS));
        assertEquals("N", TestServer.query("select ACTIVE from WORKSTATION where WORKSTATION_ID = ?", WS));
        assertNull(TestServer.query("select DATELASTUSED from WORKSTATION where WORKSTATION_ID = ?", WS));
        assertEquals(Timestamp.valueOf("2026-03-01 10:00:00"), TestServer.query("select TIMESTAMP from WORKSTATION where WORKSTATION_ID = ?", WS));

        assertEquals(0, (int) TestServer.inTransaction(() -> service.updateColumns("WORKSTATION", "WORKSTATION_ID", WS + 1, columns)));
        assertEquals(0, (int) TestServer.inTransaction(() -> service.updateColumns("WORKSTATION", "WORKSTATION_ID", WS,
                new HashMap<String, Object>())));
    }
}
