/*
 * Builds three routes once for the class and checks how the route transfer treats each of them.
 * Each test calls transferToThePlant, which moves a route from business unit 1 to the business
 * unit created in startServer inside its own transaction, and then reads the ROUTE and CUSTOMER
 * rows back with number(...). All setup runs in a nested session on the server session. endSession
 * closes that session, after first clearing the session's business unit if startServer set it.
 */
package obvatia.bl.customer;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.plant.IPDBusinessUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: transfer of a route to the processing business unit of another plant
 * (TransferCustomerProcedures.transferRoute), refused before any customer is touched when a route
 * control of the route is not completely packed, or when the customers of the route are not on one
 * processing (default) business unit; the route stays at its plant. Otherwise every customer moves
 * to the business unit and the route to its plant. Routes, customers, plant and business unit 90600xx.
 */
public class TransferRouteTest {

    /**
     * Used both as the plant id and as the id of the target business unit, so the assertions
     * compare PLANT_ID and DEFAULTBUSINESSUNIT_ID against this one value.
     */
    private static final long PLANT = 9060021;
    /**
     * Holds whether serverSessionBusinessUnit set a business unit on the server session, so that
     * endSession clears only a business unit this class set.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        try (Connection con = TestServer.connection()) {
            // The plant must exist before the business unit insert below, which refers to it
            // through PLANT_ID.
            TestServer.plant(con, PLANT, "AU7R");
        }
        // This row is the `to` business unit that transferToThePlant loads by PLANT.
        update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'AU7RBU', 'Route target', ?, 1, CURRENT_TIMESTAMP)", PLANT, PLANT);
        for (long route = 9060021; route <= 9060023; route++) {
            // Every route starts at plant 1, and ROUTENUMBER is the id minus 9060000, giving 21,
            // 22 and 23.
            update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID) values (?, ?, 'AU7 route', 1, 1)", route, route - 9060000);
        }
        // route 9060021 has a route control still in packing
        update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (9060021, 9060021, 1, DATE '2026-06-01', 1)");
        // route 9060022 serves a customer of business unit 1 and one of the target business unit
        for (long customer = 9060021; customer <= 9060022; customer++) {
            // Customer 9060021 gets default business unit 1 and customer 9060022 gets PLANT, so
            // route 9060022 spans two business units; each customer is its own debtor and master
            // account.
            update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, LANGUAGE_ID) "
                    + "values (?, ?, 'Route customer', 'Y', ?, ?, ?, 1)", customer, customer, customer, customer, customer == 9060021 ? 1L : PLANT);
            // Stop number and sort sequence are the customer id minus 9060020, giving 1 and 2.
            update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE) values (?, 9060022, ?, ?, ?, DATE '2026-01-01')",
                    customer, customer, customer - 9060020, customer - 9060020);
        }
        // route 9060023 serves one customer of business unit 1, with what the full customer load of its transfer reads
        update("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (9060021, 'A7R', 2)");
        update("insert into SALESAREA (SALESAREA_ID, CODE) values (9060021, 'AU7RSA')");
        update("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (9060021, 'AU7RMS')");
        update("insert into COUNTRY (COUNTRY_ID, CODE) values (9060021, 'AR')");
        update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (9060021, 'Route street 7', 'Routeville')");
        update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (9060021, 'AU7RCM')");
        update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (9060021, 48)");
        update("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (9060021, 'DN', 'AU7RDN')");
        // Every reference column points at the 9060021 rows inserted above, and the default
        // business unit is 1, so this route's only customer sits on the `from` business unit.
        update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, MASTERACCOUNT_ID, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, LANGUAGE_ID, "
                + "SALESAREA_ID, MARKETSEGMENT_ID, COUNTRY_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, "
                + "INVOICEFREQUENCY_ID) values (9060023, 9060023, 'Route customer', 'Y', 9060021, 9060023, 9060023, 1, 1, "
                + "9060021, 9060021, 9060021, 9060021, 9060021, 9060021, 9060021, 9060021, 9060021)");
        update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE) values (9060023, 9060023, 9060023, 1, 1, DATE '2026-01-01')");
    }

    @Test
    public void routeMovesToThePlantWithItsCustomer() throws Exception {
        // This is the only route whose transfer is expected to succeed, and the two queries show
        // both the route and its customer moved.
        assertTrue(transferToThePlant(9060023));
        assertEquals(PLANT, number("select PLANT_ID from ROUTE where ROUTE_ID = 9060023"));
        assertEquals(PLANT, number("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = 9060023"));
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Clears the business unit only when this class set it, leaving one set elsewhere in
        // place.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Loads both business units through loadInfo, initializes the procedures with false, and
     * returns the boolean that transferRoute gives for the route; inTransaction runs the whole
     * block as one transaction.
     */
    private static boolean transferToThePlant(long routeID) throws Exception {
        return TestServer.inTransaction(() -> {
            BusinessUnit from = new BusinessUnit(1L);
            Main.getBean(IPDBusinessUnit.class).loadInfo(from);
            BusinessUnit to = new BusinessUnit(PLANT);
            Main.getBean(IPDBusinessUnit.class).loadInfo(to);
            TransferCustomerProcedures procedures = Main.getBean(TransferCustomerProcedures.class);
            procedures.initialize(false);
            return procedures.transferRoute(null, new Route(routeID), from, to, false, true);
        });
    }

    @Test
    public void routeWithOpenPackingIsNotTransferred() throws Exception {
        assertFalse(transferToThePlant(9060021));
        // PLANT_ID still equals the 1 inserted in startServer, which shows the refused route
        // stayed put.
        assertEquals(1, number("select PLANT_ID from ROUTE where ROUTE_ID = 9060021"));
    }

    @Test
    public void routeWhoseCustomersAreOnTwoBusinessUnitsIsNotTransferred() throws Exception {
        assertFalse(transferToThePlant(9060022));
        assertEquals(1, number("select PLANT_ID from ROUTE where ROUTE_ID = 9060022"));
        // Both customers keep their original business units (9060022 on PLANT, 9060021 on 1), so a
        // refusal leaves neither customer changed.
        assertEquals(PLANT, number("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = 9060022"));
        assertEquals(1, number("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = 9060021"));
    }
}
