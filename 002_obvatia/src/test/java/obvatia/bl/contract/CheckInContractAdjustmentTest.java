/*
 * Inserts six route transactions on one route control and customer, rewrites some of them through
 * the two check-in update methods using transactions built by edited, and reads single columns
 * back with number. Each test works on its own rows (NUMBERVALUE2 20 or 21 for the delivery
 * screen, 30 for the check-in screen), so neither depends on the other running first.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contract adjustments edited on the route check-in screens: the edited values are written
 * over the transaction; the delivery screen also gives the adjusted quantities (number values 11
 * and 13) to the other adjustment transactions (types 505/507) of the same route control,
 * customer and keys. Ids 9860600...
 */
public class CheckInContractAdjustmentTest {

    /**
     * Only the id, the type and NUMBERVALUE2 vary. NUMBERVALUE1 is 10 and both adjusted quantities
     * start at 1, so a 1 read back later means the row was left alone.
     */
    private static final String ROW = "insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, "
            + "NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE11, NUMBERVALUE13, APPROVALSTATUS) values (?, ?, 9860601, 9860602, 10, ?, 1, 1, 0)";
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Rows 9860612, 9860613 and 9860614 each differ from 9860611 in one thing: type 507,
        // NUMBERVALUE2 21, and type 506.
        TestServer.update(ROW, 9860611, 505, 20);
        TestServer.update(ROW, 9860612, 507, 20);
        TestServer.update(ROW, 9860613, 505, 21);
        TestServer.update(ROW, 9860614, 506, 20);
        TestServer.update(ROW, 9860621, 505, 30);
        TestServer.update(ROW, 9860622, 507, 30);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The stop's customer 9860602 matches the rows' CUSTOMER_LINK_ID, the route control matches
     * theirs, and NUMBERVALUE1 is fixed at 10 like the rows.
     */
    private static RouteTransaction edited(long id, long numberValue2, long qty11, long qty13) {
        RouteTransaction rt = new RouteTransaction(id);
        rt.setRouteControl(new RouteControl(9860601L));
        Stop stop = new Stop(9860603L);
        stop.setCustomer(new Customer(9860602L));
        rt.setStop(stop);
        rt.setNumberValue1(10);
        rt.setNumberValue2(numberValue2);
        rt.setNumberValue11(qty11);
        rt.setNumberValue13(qty13);
        rt.setDoubleValue1(2.5);
        rt.setStringValue1("adjusted");
        rt.setApprovalStatus(1);
        return rt;
    }

    private static long number(String column, long id) throws Exception {
        // Casts to Number and takes longValue, so the value compares the same whatever numeric
        // type the driver returns.
        return ((Number) TestServer.query("select " + column + " from ROUTETRANSACTION where ROUTETRANSACTION_ID = ?", id)).longValue();
    }

    @Test
    public void deliveryScreenGivesTheQuantitiesToTheSameAdjustments() throws Exception {
        mgr.updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(edited(9860611L, 20, 5, 7));
        assertEquals(5, number("NUMBERVALUE11", 9860611L));
        assertEquals("adjusted", TestServer.query("select STRINGVALUE1 from ROUTETRANSACTION where ROUTETRANSACTION_ID = 9860611"));
        assertEquals(2.5, ((Number) TestServer.query("select DOUBLEVALUE1 from ROUTETRANSACTION where ROUTETRANSACTION_ID = 9860611")).doubleValue(), 0.0001);
        assertEquals(1, number("APPROVALSTATUS", 9860611L));
        // The written row carries the id of the session's system user.
        assertEquals(AppServer.getInstance().getServerSession().getSysUserProfile().getID(), number("SYSTEMUSER_ID", 9860611L));
        // the 507 adjustment with the same keys follows; other keys and other types stay
        assertEquals(5, number("NUMBERVALUE11", 9860612L));
        assertEquals(7, number("NUMBERVALUE13", 9860612L));
        // Row 9860613 has NUMBERVALUE2 21 and row 9860614 has type 506, and both keep the starting
        // 1.
        assertEquals(1, number("NUMBERVALUE11", 9860613L));
        assertEquals(1, number("NUMBERVALUE11", 9860614L));
    }

    @Test
    public void checkInScreenWritesEachGivenTransactionOnly() throws Exception {
        mgr.updateAllContractAdjustmentsTransactionsForCheckInScreen(new ArrayList<RouteTransaction>(Arrays.asList(edited(9860621L, 30, 4, 6))));
        assertEquals(4, number("NUMBERVALUE11", 9860621L));
        assertEquals(6, number("NUMBERVALUE13", 9860621L));
        // Row 9860622 is the 507 with the same keys as 9860621, yet it keeps 1: this method writes
        // only the transactions in the list.
        assertEquals(1, number("NUMBERVALUE11", 9860622L));
    }
}
