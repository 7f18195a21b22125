/*
 * Setup inserts a department and a distribution point linked to one delivery point, three stops
 * (two at that delivery point, one elsewhere) and two container types. The test stores four counts
 * in one call, then reads the grid for the distribution point. Each row is rendered as stop, type
 * code and delivered/picked-up, so a single list comparison checks filtering, order and values
 * together.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 the containers delivered and picked up per stop, registered for a stop and shown in the grid
 * of a distribution point: the stops of its customer at its delivery point, newest stop first.
 * Customer 9720850, point 9720861 at delivery point 9720871; stops 9720821 and 9720822 there,
 * stop 9720823 at another delivery point. Ids 9720801...
 */
public class ContainersPerStopGridTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9720851, 9720850, 1, 'Grid dept')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID) "
                + "values (9720861, 9720851, 1, 'Grid point', 9720871)");
        // Delivery point per stop in id order: stops 9720821 and 9720822 share the point's
        // delivery point and 9720823 does not; stop numbers are i + 1.
        long[] points = { 9720871L, 9720871L, 9720872L };
        for (int i = 0; i < points.length; i++) {
            TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS) values (?, 9720801, 9720850, ?, ?, 0)",
                    9720821L + i, points[i], i + 1);
        }
        TestServer.update("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE) values (9720831, 'GRID-A')");
        TestServer.update("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE) values (9720832, 'GRID-B')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static ContainersPerStop counted(long stop, long type, int delivered, int pickedUp) {
        ContainersPerStop cps = new ContainersPerStop();
        cps.setStop(new Stop(stop));
        cps.setContainerType(new ContainerType(type));
        cps.setQuantityDelivered(delivered);
        cps.setQuantityPickedUp(pickedUp);
        return cps;
    }

    @Test
    public void stopsAtThePointAreShownNewestFirst() throws Exception {
        ArrayList<ContainersPerStop> counts = new ArrayList<ContainersPerStop>();
        counts.add(counted(9720821L, 9720832L, 4, 1));
        counts.add(counted(9720822L, 9720831L, 2, 3));
        counts.add(counted(9720822L, 9720832L, 5, 0));
        counts.add(counted(9720823L, 9720831L, 9, 9));
        mgr.addAllContainersPerStop(counts);
        // The stop at the other delivery point is stored too, so its absence from the grid below
        // comes from the grid's selection, not from the save.
        assertEquals(9L, ((Number) TestServer.query("select QUANTITYPICKEDUP from CONTAINERSPERSTOP where STOP_ID = 9720823")).longValue());

        List<String> grid = new ArrayList<String>();
        for (Object o : mgr.getAllContainersPerStopForGrid(9720861L)) {
            ContainersPerStop cps = (ContainersPerStop) o;
            grid.add(cps.getStop().getID() + " " + cps.getContainerType().getCode() + " " + cps.getQuantityDelivered() + "/" + cps.getQuantityPickedUp());
        }
        // Stop 9720822 comes before 9720821, and within it GRID-A before GRID-B; stop 9720823 with
        // 9/9 is left out.
        assertEquals(List.of("9720822 GRID-A 2/3", "9720822 GRID-B 5/0", "9720821 GRID-B 4/1"), grid);
    }
}
