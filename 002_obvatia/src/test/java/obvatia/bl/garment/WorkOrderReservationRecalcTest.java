package obvatia.bl.garment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: recalculating the stock reservations of work orders after ragging (GarmentService.recalculateReservations,
 * as ScanProcedures calls it): orders with a printed pick list are left alone; ids 92505xx.
 */
public class WorkOrderReservationRecalcTest {

    private static GarmentService garmentService;
    /**
     * True only when this class set the server session's business unit, so endSession clears only
     * what it set.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        // reservations are made for the plant of the session's business unit: the server session works for business unit 1
        businessUnitSet = TestServer.serverSessionBusinessUnit();
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Clears the business unit only when startServer set it.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void ordersWithAPrintedPickListKeepTheirReservations() throws Exception {
        // approved work orders delivered from stock: 9250501 with its pick list printed, 9250502 without
        TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, ORIGIN,"
                + " DELIVERFROM, PICKLISTPRINTED, SYSTEMUSER_ID, TIMESTAMP) select 9250500 + X, 9250500 + X, STATUS_ID, 1, CURRENT_DATE, CURRENT_DATE, CURRENT_DATE, 1,"
                + " 1, case when X = 1 then 'Y' else 'N' end, 1, CURRENT_TIMESTAMP from STATUS, SYSTEM_RANGE(1, 2) where STATUSTYPE = 'WO' and CODE = '10'");
        ArrayList<WorkOrder> workOrders = new ArrayList<>(Arrays.asList(new WorkOrder(9250501), new WorkOrder(9250502)));
        TestServer.inTransaction(() -> {
            garmentService.recalculateReservations(null, workOrders, false, null);
            return null;
        });
        // A null reservation timestamp shows the order with the printed pick list was left alone.
        // The other one was recalculated, so its timestamp is set.
        assertNull(TestServer.query("select RESERVATIONTIMESTAMP from WORKORDER where WORKORDER_ID = 9250501"));
        assertNotNull(TestServer.query("select RESERVATIONTIMESTAMP from WORKORDER where WORKORDER_ID = 9250502"));
    }
}
