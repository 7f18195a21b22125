/*
 * Seeds an application customer, its ERP customer row, a dialog with one characteristic,
 * flex-field rows in several transfer states and one row per other ERP object type, all on one
 * connection before the nested server session starts. Each test runs its manager calls through the
 * InTransaction bean, which commits at the end. It then reads TRANSFER_STATUS and the log text
 * back over fresh JDBC connections. The fixed ids are shared by both tests, and the second test
 * changes only the department row, which the first test never reads.
 */
package obvatia.bl.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;

import org.springframework.context.support.GenericApplicationContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ERP interface: the rows the ERP system writes into the ERP_I_ tables are taken over for the
 * application customer of the ERP customer; a taken-over row is marked transferred with a line in
 * its log table (what was taken over, or why it could not be), other customers' rows and rows
 * already transferred are left alone; each ERP object type gives its own kind of object.
 */
public class ErpImportTest {

    /**
     * Used at once as customer id, customer number, department id, dialog id, characteristic id
     * and TRANSFER_ID of the ERP_I_CUSTOMER row.
     */
    private static final long CUSTOMER = 4600701L;
    /**
     * ERP-side id that links the flex rows to CUSTOMER through the ERP_I_CUSTOMER row.
     */
    private static final long ERP_CUSTOMER = 4600790L;

    /** Runs a call in a transaction of its own, committed at the end, as the managers' calls run. */
    @AbsTransactional(doCommit = true)
    public static class InTransaction {
        /**
         * Exceptions from the call pass straight through to the caller; the commit comes from the
         * class annotation, not from this body.
         */
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    /** The runner, registered once as a bean of the server context so that the transaction aspect applies. */
    private static synchronized InTransaction inTransaction() {
        // Assumes the server context is a GenericApplicationContext, because registerBean is
        // declared on that class.
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        // The check-then-register runs under the method's lock, so concurrent first calls register
        // the bean only once, under the class's full name.
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        // Looked up by the same name, so callers get the context-managed instance rather than a
        // plain new one.
        return (InTransaction) context.getBean(InTransaction.class.getName());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The connection is closed when the try block ends, before the nested session is opened.
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'A4 ERP customer', 1)", CUSTOMER, CUSTOMER);
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 3, 'A4 ward 3')", CUSTOMER, CUSTOMER);
            // TRANSFER_ID equals CUSTOMER, so getAbsObjectForErpObject(CUSTOMER, 3) reads this
            // row, and status 0 marks it as pending.
            TestServer.update(con, "insert into ERP_I_CUSTOMER (TRANSFER_ID, TRANSFER_STATUS, ERP_CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, 0, ?, ?, 'A4 ERP name')",
                    CUSTOMER, ERP_CUSTOMER, CUSTOMER);
            // A4SEG is the only characteristic of dialog A4CUST, so the A4NONE row cannot be
            // matched.
            TestServer.update(con, "insert into DIALOGS (DIALOG_ID, CODE, ACTIVE) values (?, 'A4CUST', 'Y')", CUSTOMER);
            TestServer.update(con, "insert into CHARACTERISTIC (CHARACTERISTIC_ID, DIALOG_ID, CODE) values (?, ?, 'A4SEG')", CUSTOMER, CUSTOMER);
            // The rows are pending and known, pending with an unknown characteristic, already
            // transferred (status 1), and owned by ERP customer 4600791.
            flex(con, 4600711L, 0, ERP_CUSTOMER, "A4SEG", "Gold");
            flex(con, 4600712L, 0, ERP_CUSTOMER, "A4NONE", "x");
            flex(con, 4600713L, 1, ERP_CUSTOMER, "A4SEG", "Silver");
            flex(con, 4600714L, 0, ERP_CUSTOMER + 1, "A4SEG", "Bronze");
            TestServer.update(con, "insert into ERP_I_DEPARTMENT (TRANSFER_ID, CUSTOMERNUMBER, DEPARTMENTNUMBER, DESCRIPTION) values (4600721, ?, 4, 'A4 ward 4')", CUSTOMER);
            // Department number 3 is the department seeded above with id CUSTOMER, which is why
            // the consumption point is expected under that department.
            TestServer.update(con, "insert into ERP_I_CONSUMPTIONPOINT (TRANSFER_ID, CUSTOMERNUMBER, DEPARTMENTNUMBER, CONSUMPTIONPOINTNUMBER, DESCRIPTION)"
                    + " values (4600722, ?, 3, 8, 'A4 linen room')", CUSTOMER);
            TestServer.update(con, "insert into ERP_I_COSTCENTER (TRANSFER_ID, CUSTOMERNUMBER, CODE, DESCRIPTION) values (4600723, ?, 'A4CC', 'A4 care')", CUSTOMER);
            TestServer.update(con, "insert into ERP_I_DELIVERYPOINT (TRANSFER_ID, CUSTOMERNUMBER, CODE, DESCRIPTION) values (4600724, ?, 'A4DP', 'A4 dock')", CUSTOMER);
            TestServer.update(con, "insert into ERP_I_CONTACTPERSON (TRANSFER_ID, CUSTOMERNUMBER, CONTACTPERSONNUMBER, NAME, PHONE, EMAIL)"
                    + " values (4600725, ?, 2, 'A4 Jansen', '0101', 'a4@erp.test')", CUSTOMER);
        }
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void flexFieldsOfTheErpCustomerAreTakenOverAndLogged() throws Exception {
        // The call runs in a committed transaction, so the status and log reads below see its
        // result on their own connections.
        inTransaction().run(() -> {
            Main.getBean(CustomerService.class).autoCreateCustChildObjects(new Customer(CUSTOMER));
            return null;
        });
        assertEquals(1, status(4600711L));
        assertEquals("Flex field A4SEG of dialog A4CUST = Gold for customer " + CUSTOMER, log(4600711L));
        assertEquals("a row that cannot be taken over is logged with its reason", 1, status(4600712L));
        assertEquals("Unknown characteristic A4NONE of dialog A4CUST", log(4600712L));
        assertNull("a transferred row is not taken over again", log(4600713L));
        assertEquals("another customer's row stays", 0, status(4600714L));
        assertNull(log(4600714L));
    }

    @Test
    public void eachErpObjectTypeGivesItsObjectAndAnUnknownTypeNone() throws Exception {
        ErpUtils erp = Main.getBean(ErpUtils.class);
        inTransaction().run(() -> {
            // The type codes checked here are 3 customer, 5 department, 1 consumption point as
            // DistributionPoint, 2 cost center, 4 delivery point, 6 contact person and 7 flex
            // field.
            Customer customer = (Customer) erp.getAbsObjectForErpObject(CUSTOMER, 3);
            // Id, name and transfer id are joined into one string so that a single assertion
            // checks all three.
            assertEquals(CUSTOMER + "|A4 ERP name|" + CUSTOMER, customer.getID() + "|" + customer.getName() + "|" + customer.getTransferId());
            Department department = (Department) erp.getAbsObjectForErpObject(4600721L, 5);
            assertEquals(CUSTOMER + "|A4 ward 4", department.getCustomer().getID() + "|" + department.getDescription());
            DistributionPoint point = (DistributionPoint) erp.getAbsObjectForErpObject(4600722L, 1);
            assertEquals(CUSTOMER + "|8|4600722", point.getDepartment().getID() + "|" + point.getDistributionPointNumber() + "|" + point.getTransferId());
            assertEquals("A4CC", ((CostCenter) erp.getAbsObjectForErpObject(4600723L, 2)).getCode());
            assertEquals("A4DP", ((DeliveryPoint) erp.getAbsObjectForErpObject(4600724L, 4)).getCode());
            assertEquals("A4 Jansen", ((ContactPerson) erp.getAbsObjectForErpObject(4600725L, 6)).getName());
            assertEquals(CUSTOMER, ((obvatia.bl.applicationaccess.DialogFlexFields) erp.getAbsObjectForErpObject(4600711L, 7)).getEntityID());
            assertNull("no ERP row", erp.getAbsObjectForErpObject(4600799L, 5));
            assertNull("unknown type", erp.getAbsObjectForErpObject(4600721L, 9));
            try {
                // The exception is caught inside the lambda, so the transaction continues and the
                // following call still commits.
                erp.updateSuccessfullyTransferredObject(4600721L, 9);
                fail("an unknown type has no transfer table");
            } catch (IllegalArgumentException expected) {
                // refused before any update
            }
            // The department row's status is checked below on a new connection, after run has
            // returned and committed.
            erp.updateSuccessfullyTransferredObject(4600721L, 5);
            return null;
        });
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select TRANSFER_STATUS from ERP_I_DEPARTMENT where TRANSFER_ID = 4600721")) {
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    /**
     * DIALOGCODE is fixed to A4CUST; "VALUE" is quoted because VALUE is a reserved word in SQL.
     */
    private static void flex(Connection con, long transfer, int status, long erpCustomer, String characteristic, String value) throws Exception {
        TestServer.update(con, "insert into ERP_I_DIALOGFLEXFIELDS (TRANSFER_ID, TRANSFER_STATUS, ERP_CUSTOMER_ID, CHARACTERISTICCODE, DIALOGCODE, \"VALUE\")"
                + " values (?, ?, ?, ?, 'A4CUST', ?)", transfer, status, erpCustomer, characteristic, value);
    }

    /**
     * Assumes the row exists: if rs.next() returns false, getInt throws instead of returning a
     * status.
     */
    private static int status(long transfer) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select TRANSFER_STATUS from ERP_I_DIALOGFLEXFIELDS where TRANSFER_ID = ?")) {
            ps.setLong(1, transfer);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Returns null when the row has no log line; the tests use this to check rows that were left
     * alone.
     */
    private static String log(long transfer) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select TEXT from ERP_I_DIALOGFLEXFIELDS_LOG where TRANSFER_ID = ?")) {
            ps.setLong(1, transfer);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
