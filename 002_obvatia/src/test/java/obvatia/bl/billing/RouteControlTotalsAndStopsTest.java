/*
 * Tests two BillingService lookups against the one route control built in startServer. The first
 * is the route control of a route and date, with totals summed from its invoices and compared with
 * what the check-in screen query of IPDRouteControl returns. The second is the stop of a customer
 * on that route control. All rows use ID or small offsets from it; the first test adds the
 * invoices and the second the route stop, and both read the same route control. The session's
 * business unit is cleared at the end only when serverSessionBusinessUnit returned true.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7 route settlement: the route control of a route and driving date, and the route check-in
 * screen, with the collection totals summed from the route's invoices (cancelled ones left out), and the stop of a customer on a
 * route control (created from the route stop, then reused).
 * Ids 9980001...
 */
public class RouteControlTotalsAndStopsTest {

    /**
     * One id is shared by currency, country, plant, employee, district, route, route control,
     * address, first customer and first invoice; the tables differ, so the values do not collide.
     */
    private static final long ID = 9980001;
    /**
     * Driving date of the only route control; the day after it has none.
     */
    private static final Date DAY = Date.valueOf("2026-03-02");
    private static BillingService billing;
    /**
     * Holds what serverSessionBusinessUnit returned, so endSession resets the session's business
     * unit only in that case.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        billing = Main.getBean(BillingService.class);
        // a new stop is written for the business unit of the session
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'B16', 'bil16', 2, 2, 0)", ID);
        // The country's default currency is the one just inserted.
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (?, 'B16', ?)", ID, ID);
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, COUNTRY_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'B16P', 'Route totals plant', 1, ?, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", ID, ID);
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID) values (?, 9981, 'bil16 district manager', ?)", ID, ID);
        TestServer.update("insert into DISTRICT (DISTRICT_ID, CODE, DESCRIPTION) values (?, 'B16D', 'bil16 district')", ID);
        // Links the employee to the district for the test plant.
        TestServer.update("insert into DISTRICTPLANT (DISTRICT_ID, PLANT_ID, EMPLOYEE_ID) values (?, ?, ?)", ID, ID, ID);
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DISTRICT_ID) values (?, 9981, 'bil16 route', ?, ?)", ID, ID, ID);
        // TOTALCODUNDELIVERED 12.5 is stored on the route control itself; no invoice carries it,
        // and the check-in screen must return it unchanged.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, TOTALCODUNDELIVERED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, 12.5, 1, CURRENT_TIMESTAMP)", ID, ID, ID, DAY);
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, CITY, ZIPCODE) values (?, 'Stop street 1', 'bil16 town', '9981')", ID);
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (?, 'B16')", ID);
        // Three customers, ID to ID + 2, with default business unit 1 share one visit address and
        // communication method; only ID gets a route stop.
        for (long c = ID; c <= ID + 2; c++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, VISITADDRESS_ID, COMMUNICATIONMETHOD_ID) "
                    + "values (?, ?, 'bil16 stop customer', 1, ?, ?)", c, c, ID, ID);
            TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", c, c);
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Hangs an invoice on the test route control with a zero prebill amount; collectionType goes
     * into REALCOLLECTIONTYPE, where 1 counts as COD and 2 as charge in the totals below.
     */
    private static void invoice(long id, int collectionType, long statusId, double payThis, double plusAdj, double minusAdj, double cash) throws Exception {
        TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, ROUTECONTROL_ID, REALCOLLECTIONTYPE, STATUS_ID, PAYTHISAMOUNT, PREBILLAMOUNT, "
                + "TOTALPLUSADJUSTMENT, TOTALMINUSADJUSTMENT, CASHCOLLECTED) values (?, ?, ?, ?, ?, 0, ?, ?, ?)", id, ID, collectionType, statusId, payThis,
                plusAdj, minusAdj, cash);
    }

    private static RouteControl routeControl(Date day) throws Exception {
        // The lookup needs a transaction, so it runs through TestServer.inTransaction; a date
        // without a route control yields null.
        return TestServer.inTransaction(() -> billing.getRouteControlForRouteAndDate(ID, day));
    }

    private static Stop stop(Customer customer, RouteControl rc) throws Exception {
        return TestServer.inTransaction(() -> billing.getStopForRouteControlAndCustomer(customer, rc));
    }

    /** The totals come from the invoices: COD (collection type 1) and charge apart, cancelled invoices left out. */
    @Test
    public void routeControlOfRouteAndDateCarriesTheInvoiceTotals() throws Exception {
        // COD invoice: pay-this 100, plus adjustment 5, cash 60.
        invoice(ID, 1, 1101, 100, 5, 0, 60);
        // Status 1103 with 999 in every amount: any of these leaking into a sum would break the
        // asserts, so this invoice must be left out.
        invoice(ID + 1, 1, 1103, 999, 999, 999, 999);
        // Charge invoice: pay-this 40, minus adjustment 3, cash 40.
        invoice(ID + 2, 2, 1102, 40, 0, 3, 40);

        RouteControl rc = routeControl(DAY);
        assertEquals(ID, rc.getID());
        assertEquals(100, rc.getTotalCodPayThisAmnt(), 0.001);
        assertEquals(5, rc.getTotalCodPlusAdj(), 0.001);
        assertEquals(40, rc.getTotalChargePayThisAmnt(), 0.001);
        assertEquals(3, rc.getTotalChargeMinusAdj(), 0.001);
        // Cash is summed over both kept invoices whatever their collection type: 60 + 40 = 100,
        // without the 999.
        assertEquals(100, rc.getTotalCashCollected(), 0.001);
        assertNull(routeControl(Date.valueOf("2026-03-03")));

        // the route check-in screen shows the same invoice sums; the undelivered figure is not kept per invoice
        SelectionCriteria sc = new SelectionCriteria();
        // Selects the check-in rows by plant, giving the test plant's id.
        sc.addCondition("plant", 1, Long.valueOf(ID), 9);
        ArrayList<RouteControl> checkIn = TestServer.inTransaction(() -> Main.getBean(IPDRouteControl.class).getRoutesForCheckInScreen(sc));
        assertEquals(1, checkIn.size());
        assertEquals(100, checkIn.get(0).getTotalCodPayThisAmnt(), 0.001);
        assertEquals(5, checkIn.get(0).getTotalCodPlusAdj(), 0.001);
        assertEquals(40, checkIn.get(0).getTotalChargePayThisAmnt(), 0.001);
        assertEquals(3, checkIn.get(0).getTotalChargeMinusAdj(), 0.001);
        // Charge collections are the cash of the charge invoice alone, 40.
        assertEquals(40, checkIn.get(0).getTotalChargeCollections(), 0.001);
        // 12.5 is read from the route control's own column, not summed.
        assertEquals(12.5, checkIn.get(0).getTotalCodUndelivered(), 0.001);
    }

    /** A customer without a stop gets one from its route stop; asked again, the same stop is returned. */
    @Test
    public void stopOfACustomerIsCreatedFromItsRouteStopOnceAndReused() throws Exception {
        // Route stop of customer ID with stop number 7; its active period covers DAY but not the
        // earlier invoice date tried below.
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, STOPTYPE, SORTSEQUENCE, DATEACTIVE, DATEINACTIVE) "
                + "values (?, ?, ?, 7, 1, 7, DATE '2026-01-01', DATE '2099-12-31')", ID, ID, ID);
        RouteControl rc = routeControl(DAY);
        Customer customer = new Customer(ID);

        // No stop exists yet, so this call writes one from the route stop.
        Stop stop = stop(customer, rc);
        assertEquals(7L, ((Number) TestServer.query("select STOPNUMBER from STOP where STOP_ID = ?", stop.getID())).longValue());
        assertEquals(ID, ((Number) TestServer.query("select ROUTESTOP_ID from STOP where STOP_ID = ?", stop.getID())).longValue());
        // A second lookup returns the stop already written instead of making a new one.
        assertEquals(stop.getID(), stop(customer, rc).getID());
        // A null customer gives no stop.
        assertNull(stop(null, rc));

        // for an invoice dated outside the period of its route stop the stop is not used
        assertNull(TestServer.inTransaction(() -> billing.getStopForRouteControlAndCustomer(customer, rc, null, Date.valueOf("2025-12-31"))));
        // With DAY, inside the period, the existing stop is returned.
        assertEquals(stop.getID(), TestServer.inTransaction(() -> billing.getStopForRouteControlAndCustomer(customer, rc, null, DAY)).getID());
    }
}
