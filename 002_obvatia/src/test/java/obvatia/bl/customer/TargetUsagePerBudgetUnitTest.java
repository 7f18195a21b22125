/*
 * Seeds one customer with two departments, each with one distribution point, and standard delivery
 * lines for two products, one of which ended earlier in the year. targets() asks CustomerService
 * for the targets of a department and budget unit at a given date, and show() turns the list into
 * a compact string. The tests change usages on the returned objects and pass them back through
 * updateTargetUsagesPerBudgetUnit. They read the targets again to see what was stored, changed or
 * removed. Each test runs in its own nested transaction inside the server session the class pushes
 * once.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: target usage per budget unit (CustomerService.getTargetUsagePerBudgetUnit and
 * updateTargetUsagesPerBudgetUnit) inside the server session and a transaction of it, as a
 * manager calls the service: the lines delivered at a department are offered for a target, and
 * the targets entered are kept; customers 44002xx, budget units 44002xx.
 */
public class TargetUsagePerBudgetUnitTest {

    private static CustomerService service;

    private Transaction trans;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(CustomerService.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4400201, 4400201, 'Usage customer')");
            for (int d = 1; d <= 2; d++) {
                // A department and its one distribution point share the same id, 4400201 or
                // 4400202.
                long id = 4400200 + d;
                st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (" + id + ", 4400201, " + d + ", 'Ward " + d + "', 'Y')");
                st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (" + id + ", " + id + ", 1, 'DP', 'Y')");
            }
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (4400201, 'U4TOWEL')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (4400202, 'U4SHEET')");
            // department 1: towel (active) and sheet (ended in March); department 2: towel
            pldp(st, 4400201, 4400201, 4400201, "2026-01-01", null);
            pldp(st, 4400202, 4400201, 4400202, "2026-01-01", "2026-03-31");
            pldp(st, 4400203, 4400202, 4400201, "2026-01-01", null);
        }
    }

    /**
     * One id is used for both the product list row and its standard delivery line; a null end date
     * is written as SQL null, so the line stays open.
     */
    private static void pldp(Statement st, long id, long dp, long product, String from, String to) throws Exception {
        st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                + "values (" + id + ", " + dp + ", " + product + ", 4400201, 4400201)");
        st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) values (" + id + ", " + id
                + ", DATE '" + from + "', " + (to == null ? "null" : "DATE '" + to + "'") + ")");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Before
    public void openTransaction() throws Exception {
        trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "TargetUsagePerBudgetUnitTest", "test");
        AppServer.startNestedTransaction(trans);
    }

    @After
    public void closeTransaction() throws Exception {
        AppServer.endNestedTransaction();
        Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
    }

    /**
     * The language id is taken from the current session and passed twice; the first date is the
     * same in every call and the second is the date asked; the last argument is the customer.
     */
    private static List<TargetUsagePerBudgetUnit> targets(long department, long budgetUnit, String at) throws Exception {
        long language = AppServer.getCurrentSession().getCurrentLanguage().getID();
        return service.getTargetUsagePerBudgetUnit(Date.valueOf("2026-05-01"), Date.valueOf(at), department, budgetUnit, language, language, -1, -1, -1, 0, 4400201);
    }

    /** The targets as "product:usage:new" items (new: not stored yet). */
    private static String show(List<TargetUsagePerBudgetUnit> list) {
        StringBuilder sb = new StringBuilder();
        for (TargetUsagePerBudgetUnit t : list) {
            // A usage not yet entered prints as "null"; an id of 0 prints as true. trim drops the
            // trailing space, and an empty list gives "".
            sb.append(t.getProduct().getCode()).append(':').append(t.getTargetUsage()).append(':').append(t.getID() == 0).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void linesOfTheDepartmentGetATargetThatIsKept() throws Exception {
        // Only the towel is offered for department 1, because the sheet line has ended by the date
        // asked.
        List<TargetUsagePerBudgetUnit> offered = targets(4400201, 4400201, "2026-06-15");
        assertEquals("U4TOWEL:null:true", show(offered));
        offered.get(0).setTargetUsage(12.5);
        service.updateTargetUsagesPerBudgetUnit(offered);
        // Read back after the update: the usage is 12.5 and the line now has an id, so it was
        // stored.
        assertEquals("U4TOWEL:12.5:false", show(targets(4400201, 4400201, "2026-06-15")));
    }

    /**
     * A target is kept per budget unit and is only valid from its start date; a stored target
     * whose usage is cleared is removed, and a new line without a usage is not stored.
     */
    @Test
    public void targetsArePerBudgetUnitAndFromTheirStartDate() throws Exception {
        // Stores a usage of 3.0 for the towel of department 2 under budget unit 4400202.
        List<TargetUsagePerBudgetUnit> offered = targets(4400202, 4400202, "2026-06-15");
        offered.get(0).setTargetUsage(3.0);
        service.updateTargetUsagesPerBudgetUnit(offered);
        // Another budget unit does not see that target, and an earlier date for the same budget
        // unit does not see it either.
        assertEquals("U4TOWEL:null:true", show(targets(4400202, 4400203, "2026-06-15")));
        assertEquals("U4TOWEL:null:true", show(targets(4400202, 4400202, "2026-04-30")));

        List<TargetUsagePerBudgetUnit> stored = targets(4400202, 4400202, "2026-06-15");
        // A stored target with its usage cleared and an unstored line for another budget unit with
        // no usage go into one update.
        stored.get(0).setTargetUsage(null);
        List<TargetUsagePerBudgetUnit> update = new ArrayList<TargetUsagePerBudgetUnit>(stored);
        update.addAll(targets(4400202, 4400203, "2026-06-15"));
        service.updateTargetUsagesPerBudgetUnit(update);
        // Both come back as new lines without a usage: the cleared target was removed and the
        // empty new line was not stored.
        assertEquals("U4TOWEL:null:true", show(targets(4400202, 4400202, "2026-06-15")));
        assertEquals("U4TOWEL:null:true", show(targets(4400202, 4400203, "2026-06-15")));
    }
}
