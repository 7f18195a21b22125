/*
 * Exercises customer budget definitions through the contract manager's generic create, load and
 * update, and checks both the loaded object and the NOBUDGETDEPARTMENT rows read straight from the
 * database. The class setup opens a nested server session that stays open for both tests and is
 * ended after the class. It also inserts two customers with three departments each. Each test
 * builds its own definition with create, reloads it, and compares a compact department string with
 * the raw department rows. The second test also asks the budget price data component for the price
 * in force, inside a nested transaction of its own.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.customer.IPDCustomerBudgetPrice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: customer budget definitions kept through a manager's generic operations as the client
 * screen keeps them: the prices of the definition and the departments the budget does not apply
 * to (unchecked in the department list); customers 44001xx.
 */
public class CustomerBudgetDefinitionTest {

    /**
     * Fetched once in the setup; both tests create, load and update their definitions through this
     * one bean.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The session is started before the bean lookup and the inserts and stays open until
        // endSession, so every test runs inside the server session.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (long customer : new long[] { 4400101, 4400102 }) {
                st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (" + customer + ", " + customer + ", 'Budget customer')");
                for (int d = 1; d <= 3; d++) {
                    // Department ids are customer * 10 + d; for example 4400101 and d = 2 give
                    // 44001012, the id the first test passes as unchecked.
                    st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values ("
                            + (customer * 10 + d) + ", " + customer + ", " + d + ", 'Ward " + d + "', 'Y')");
                }
            }
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Date.valueOf needs start in yyyy-mm-dd form and throws IllegalArgumentException otherwise;
     * every price this helper builds carries dbFlag 'I'.
     */
    private static CustomerBudgetPrice price(double value, String start) {
        CustomerBudgetPrice price = new CustomerBudgetPrice();
        price.setPrice(value);
        price.setStartDate(Date.valueOf(start));
        price.setDbFlag('I');
        return price;
    }

    /** A definition of the customer for 2026 with the prices, with the departments of the customer listed and the given ones unchecked. */
    private static long create(long customer, String code, long... noBudgetDepartments) throws Exception {
        CustomerBudgetDefinition cbd = new CustomerBudgetDefinition();
        cbd.setCustomer(new Customer(customer));
        cbd.setCode(code);
        cbd.setDescription("Budget " + code);
        cbd.setStartDate(Date.valueOf("2026-01-01"));
        cbd.setEndDate(Date.valueOf("2026-12-31"));
        // Two prices, 5 from January 1 and 6 from June 1, so which one is in force depends on the
        // date asked.
        ArrayList<CustomerBudgetPrice> prices = new ArrayList<CustomerBudgetPrice>();
        prices.add(price(5, "2026-01-01"));
        prices.add(price(6, "2026-06-01"));
        cbd.setPrices(prices);
        ArrayList<NoBudgetDepartment> departments = new ArrayList<NoBudgetDepartment>();
        // All three departments of the customer are listed, not only the unchecked ones, since the
        // definition keeps the whole list.
        for (int d = 1; d <= 3; d++) {
            departments.add(new NoBudgetDepartment(customer * 10 + d));
        }
        // Every listed department is compared with every given id; an id that belongs to no listed
        // department matches nothing and has no effect.
        for (NoBudgetDepartment nbd : departments) {
            for (long id : noBudgetDepartments) {
                if (nbd.getID() == id) {
                    nbd.setBudget(false);
                }
            }
        }
        cbd.setAllNoBudgetDepartments(departments);
        // The id answered by genericCreate is the key the tests later load by and look up in
        // NOBUDGETDEPARTMENT.
        return mgr.genericCreate(cbd);
    }

    /** The department list of the loaded definition as "number:budget" items. */
    private static String departments(CustomerBudgetDefinition cbd) {
        StringBuilder sb = new StringBuilder();
        // The items come back as Object and are cast; the asserted strings expect the loaded list
        // to run in department number order.
        for (Object o : cbd.getAllNoBudgetDepartments()) {
            NoBudgetDepartment nbd = (NoBudgetDepartment) o;
            sb.append(nbd.getDepartment().getNumber()).append(':').append(nbd.isBudget()).append(' ');
        }
        // trim drops the space after the last item, so three departments give a string like
        // "1:true 2:false 3:true", and an empty list gives "".
        return sb.toString().trim();
    }

    private static String noBudgetRows(long definition) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The rows are ordered by department id, so the expected string does not depend on insert
        // order; no rows give an empty string.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select DEPARTMENT_ID from NOBUDGETDEPARTMENT where CUSTOMERBUDGETDEFINITION_ID = " + definition + " order by 1")) {
            while (rs.next()) {
                sb.append(rs.getLong(1)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void budgetDefinitionKeepsItsPricesAndNoBudgetDepartments() throws Exception {
        long id = create(4400101, "U4B1", 44001012);
        CustomerBudgetDefinition loaded = mgr.genericLoad(id, CustomerBudgetDefinition.class);
        // Only 44001012, department 2, was unchecked, so it alone is false here and it alone has a
        // row in the last assert.
        assertEquals("1:true 2:false 3:true", departments(loaded));
        assertEquals(2, loaded.getPrices().size());
        // Of the two prices the test expects 6, the one starting June 1, as the current price.
        assertEquals(6.0, loaded.getCurrentPrice().getPrice(), 0.001);
        assertEquals("44001012", noBudgetRows(id));
    }

    /** Checking a department again removes its row and unchecking another adds one; the price in force follows the start dates. */
    @Test
    public void departmentsCheckedAgainLoseTheirRowAndPricesFollowTheStartDate() throws Exception {
        // Departments 1 and 2 start unchecked, so the created definition holds rows 44001021 and
        // 44001022.
        long id = create(4400102, "U4B2", 44001021, 44001022);
        CustomerBudgetDefinition loaded = mgr.genericLoad(id, CustomerBudgetDefinition.class);
        for (Object o : loaded.getAllNoBudgetDepartments()) {
            NoBudgetDepartment nbd = (NoBudgetDepartment) o;
            // Department 1 is checked again and departments 2 and 3 are unchecked, so the rows
            // should go from 44001021 44001022 to 44001022 44001023.
            nbd.setBudget(nbd.getID() == 44001021);
        }
        // The price lookups below still expect 5 for May 31 after this update, so the test expects
        // the empty list here to leave the stored prices in place.
        loaded.setPrices(new ArrayList<CustomerBudgetPrice>());
        mgr.genericUpdate(loaded);
        assertEquals("44001022 44001023", noBudgetRows(id));
        assertEquals("1:true 2:false 3:false", departments(mgr.genericLoad(id, CustomerBudgetDefinition.class)));

        // The data component is called inside a transaction of its own for the current system
        // user; the finally block always ends and releases it.
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "CustomerBudgetDefinitionTest", "test");
        AppServer.startNestedTransaction(trans);
        try {
            IPDCustomerBudgetPrice pd = Main.getBean(IPDCustomerBudgetPrice.class);
            // 2025-12-31 lies before the first start date 2026-01-01, so no price applies and null
            // is expected.
            assertNull(pd.getActualPrice(id, Date.valueOf("2025-12-31")));
            // May 31 lies after January 1 but before June 1, so the January price 5 applies, not
            // 6.
            IPOPrice may = pd.getActualPrice(id, Date.valueOf("2026-05-31"));
            assertEquals(5.0, may.getPrice(), 0.001);
        } finally {
            // The nested transaction is ended before the transaction is released, the reverse of
            // the order in which they were set up.
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
    }
}
