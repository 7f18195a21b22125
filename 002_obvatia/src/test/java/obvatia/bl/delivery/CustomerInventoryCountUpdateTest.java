/*
 * Stores an action and its adjustment quantities on a customer inventory count line through the
 * stock counting manager, then shows that a line read before the date's counts were saved again
 * can no longer be updated. The class setup starts the test server, opens a nested session on the
 * server session and fetches the manager bean, in that order. It then inserts the customer,
 * department, distribution point and product the count refers to, all under id 8800601. The single
 * test creates a count, reads it back through the date listing, updates it and checks the stored
 * columns with SQL.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the action chosen for a customer inventory count line is stored through the stock counting
 * manager. Customer 8800601 with point 8800601.
 */
public class CustomerInventoryCountUpdateTest {

    /**
     * Manager shared by the test; it is set once in startServer, after the server and the nested
     * session exist.
     */
    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session stays open for the whole class and is closed in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8800601, 8800601, 'Inventory customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (8800601, 8800601, 1, 'Ward')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values "
                + "(8800601, 8800601, 1, 'Cupboard')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (8800601, 'CIC88')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    /**
     * The job: the line listed for the count date gets its action (both adjustments, 4) and
     * adjustment quantities stored; a line replaced meanwhile (the date's counts saved again) is
     * refused.
     */
    @Test
    public void chosenActionIsStoredOnTheListedLine() throws Exception {
        Date countDate = Date.valueOf("2031-05-06");
        CustomerInventoryCount count = new CustomerInventoryCount();
        count.setCountDate(countDate);
        count.setDistributionPoint(new DistributionPoint(8800601));
        count.setProduct(new Product(8800601));
        // The difference of -6 is asserted unchanged after the update, so writing the action and
        // adjustments must leave this column as it was.
        count.setDifference(-6);
        long id = mgr.createCustomerInventoryCount(count);

        // The listing takes the list of count dates, the customer id and the date as a long;
        // get(0) relies on the line just created being the first one returned for that customer
        // and date.
        CustomerInventoryCount listed = (CustomerInventoryCount) mgr.getCustomerInventoryCountForDates(new ArrayList<Object>(Arrays.asList(countDate)),
                8800601, ABSUtil.fromDateToLong(countDate), null).get(0);
        assertEquals(id, listed.getID());
        // Both action fields are set to 4, and the stored ACTION column is then expected to read
        // 4.
        listed.setAction(4);
        listed.setActionInCombo(4);
        listed.setAdjustmentCPL(-2);
        listed.setAdjustmentDV(4);
        mgr.updateCustomerInventoryCount(listed);
        assertEquals(4, number("select ACTION from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?", id));
        assertEquals(-2, number("select ADJUSTMENTCPL from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?", id));
        assertEquals(4, number("select ADJUSTMENTDV from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?", id));
        assertEquals(-6, number("select DIFFERENCE from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?", id));

        // saving the date's counts again replaces the line: the screen's old line is not stored any more
        mgr.saveCustomerInventoryCount(8800601, ABSUtil.fromDateToLong(countDate), new ArrayList<CustomerInventoryCount>(Arrays.asList(count)));
        // The listed object still carries the old id; the update must throw
        // ServerArchipelException rather than write action 3.
        listed.setAction(3);
        try {
            mgr.updateCustomerInventoryCount(listed);
            fail("a line that is no longer stored must be refused");
        } catch (ServerArchipelException expected) {
            // refused
        }
        // The old id is gone and the customer has exactly one line with action 0: the resaved
        // count, which never had an action set, so the 4 written earlier did not carry over.
        assertEquals(0, number("select count(*) from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?", id));
        assertEquals(1, number("select count(*) from CUSTOMERINVENTORYCOUNT where CUSTOMER_ID = 8800601 and ACTION = 0"));
    }
}
