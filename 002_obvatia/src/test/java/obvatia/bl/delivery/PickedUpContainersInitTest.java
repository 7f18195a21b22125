package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 the driver's picked-up containers of a route control: at initialization every customer with
 * a stop on it gets one record (quantity 0) per container type, once; the records of a customer are
 * found per customer. Route control 9720401 visits customer 9720451 twice and 9720452 once.
 * Ids 9720401...
 */
public class PickedUpContainersInitTest {

    /**
     * Route control 9720401, whose stops are inserted below; every query and finder call is scoped
     * to it.
     */
    private static final RouteControl RC = new RouteControl(9720401L);

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // the stops are read in a session of a business unit, as the client has one
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (9720401, 9720402, ?)", Date.valueOf("2026-11-10"));
        // the stops are read with their customer's visit address and communication method
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (9720431, 'PUC')");
        TestServer.update("insert into ADDRESS (ADDRESS_ID) values (9720432)");
        for (long customer = 9720451L; customer <= 9720452L; customer++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VISITADDRESS_ID, COMMUNICATIONMETHOD_ID) values (?, ?, 'Pick-up', 9720432, 9720431)",
                    customer, customer);
        }
        // Customer 9720451 has two stops, so the customer finder must return each customer only
        // once, however many stops it has.
        long[] customers = { 9720451L, 9720452L, 9720451L };
        for (int i = 0; i < customers.length; i++) {
            TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (?, 9720401, ?, ?, 0)",
                    9720421L + i, customers[i], i + 1);
        }
        TestServer.update("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE) values (9720411, 'PU-CART')");
        TestServer.update("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE) values (9720412, 'PU-BOX')");
    }

    /**
     * Counts only records of this route control still at quantity 0, the state initialization
     * leaves them in.
     */
    private static long records(long customer, long type) throws Exception {
        return ((Number) TestServer.query("select count(*) from PICKEDUPCONTAINERS where ROUTECONTROL_ID = 9720401 and CUSTOMER_ID = ? "
                + "and CONTAINERTYPE_ID = ? and QUANTITY = 0", customer, type)).longValue();
    }

    @Test
    public void everyCustomerGetsOneRecordPerContainerTypeOnce() throws Exception {
        List<Long> customers = new ArrayList<Long>();
        for (Customer c : mgr.findAllCustomersForRouteControl(RC)) {
            customers.add(c.getID());
        }
        // The finder's order is not part of the rule, so the ids are sorted before they are
        // compared.
        customers.sort(null);
        assertEquals(List.of(9720451L, 9720452L), customers);

        mgr.addContainerPickedUpsIfNeededAtInitialization(RC);
        // A second initialization must add nothing; each count below stays 1, not 2.
        mgr.addContainerPickedUpsIfNeededAtInitialization(RC);
        for (long customer : new long[] { 9720451L, 9720452L }) {
            assertEquals(1, records(customer, 9720411L));
            assertEquals(1, records(customer, 9720412L));
        }

        // Counts every record of the route control, whichever container types the database holds.
        long all = ((Number) TestServer.query("select count(*) from PICKEDUPCONTAINERS where ROUTECONTROL_ID = 9720401")).longValue();
        assertEquals(all, mgr.findPickedUpContainersForRouteControl(RC).size());
        List<PickedUpContainers> ofCustomer = mgr.findPickedUpContainersForCustomer(RC, new Customer(9720452L));
        // Both customers get one record per container type, so exactly half of them belong to
        // 9720452.
        assertEquals(all / 2, ofCustomer.size());
        for (PickedUpContainers puc : ofCustomer) {
            assertEquals(9720452L, puc.getCustomer().getID());
        }
    }
}
