/*
 * Records lost business for a customer's products only, through the contract manager. It checks
 * that the open product list line ends on the given date with the lost reason and competitor ids.
 * The customer's own end date and a line that had already ended must stay as they are. Setup
 * inserts the customer and its two lines through plain JDBC, and record wraps the manager call
 * with a fixed date, reason and competitor. Teardown clears the server session's business unit
 * when setup set it, then closes the nested session.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 lost business recorded through the contract manager: the customer's product list lines end
 * on the inactive date with the lost reason and competitor. Ids 7800600...
 */
public class RecordLostBusinessTest {

    private static IContractMgr mgr;
    /**
     * Set from serverSessionBusinessUnit in setup and read in teardown to undo only what setup
     * changed.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DATEINACTIVE) "
                    + "values (7800601, 7800601, 'Lost business customer', 'Y', DATE '2099-12-31')");
            // An open line with a far end, which the lost date must cut short.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) values (7800611, 7800601, 7800620, 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
            // This line ends before the lost date, so it must keep its own end.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) values (7800612, 7800601, 7800621, 1, 1, DATE '2026-01-01', DATE '2026-03-31')");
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
     * Builds the call from the customer id alone; completeCustomer chooses between the whole
     * customer and its products only.
     */
    private static void record(long customerID, boolean completeCustomer) throws Exception {
        Customer customer = new Customer(customerID);
        customer.setContractUsage(0);
        // Dates go in as ABSUtil longs: the lost date, and the maximum ABS date as the last
        // argument. The reason and competitor ids are the ones the test reads back from the line.
        mgr.recordLostBusiness(new CallbackObject("G20-lost"), customer, completeCustomer, null,
                ABSUtil.fromDateToLong(Date.valueOf("2026-08-31")), new GainLostReason(7800630L), new Competitor(7800631L), false,
                ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()));
    }

    /**
     * Products only (not the complete customer: that path ends in PDStop.setStopsInactive, whose
     * update of an inline view the H2 stand-in cannot run).
     */
    @Test
    public void lostBusinessEndsTheProductListLinesButNotTheCustomer() throws Exception {
        // The same date that record passes as the lost date, compared against DATEINACTIVE.
        Date end = Date.valueOf("2026-08-31");
        record(7800601L, false);
        // The open line now ends on the lost date instead of its far end.
        assertEquals(end, TestServer.query("select DATEINACTIVE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", 7800611L));
        assertEquals(7800630L, ((Number) TestServer.query("select LOSTREASON_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", 7800611L)).longValue());
        assertEquals(7800631L, ((Number) TestServer.query("select LOSTCOMPETITOR_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", 7800611L)).longValue());
        // With completeCustomer false, the customer keeps its own end date.
        assertEquals(Date.valueOf("2099-12-31"), TestServer.query("select DATEINACTIVE from CUSTOMER where CUSTOMER_ID = ?", 7800601L));
        // a line that already ended before the date keeps its end
        assertEquals(Date.valueOf("2026-03-31"), TestServer.query("select DATEINACTIVE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", 7800612L));
    }
}
