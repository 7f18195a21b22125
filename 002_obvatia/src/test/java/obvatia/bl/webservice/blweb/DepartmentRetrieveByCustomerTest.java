package obvatia.bl.webservice.blweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Department;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E5 DEPARTMENT retrieve without a department number: InterfaceBOSDepartmentDeliveryDistribution
 * asks the department delegate for all departments of the customer with the criteria
 * "customernumber" = number, and answers each with its delivery days. The function itself is
 * refused on the test server by its licence check (WS_DEPARTMENT / WS_COUNTFRAME), so the test
 * runs the delegate search with the criteria the function builds. Ids 9810001...
 */
public class DepartmentRetrieveByCustomerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The delegate search runs in a nested session on the server session, which endSession
        // closes.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Each customer's ID also serves as its customer number and master account.
        for (long id = 9810001L; id <= 9810002L; id++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, ?, 1, ?)",
                    id, id, "Department retrieve " + id, id);
        }
        // Department numbers run against the IDs (9810011 is number 2, 9810012 is number 1), so
        // the order check proves sorting by number. 9810012 is inactive.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9810011, 9810001, 2, 'Ward B', 'Y')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9810012, 9810001, 1, 'Ward A', 'N')");
        // This department belongs to the other customer and must not be found.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9810013, 9810002, 1, 'Other ward', 'Y')");
        // Only 9810011 gets delivery days, 1 and 4; 9810012 has none.
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9810011, 1)");
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9810011, 4)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void allDepartmentsOfTheCustomerNumberAreFoundWithTheirDeliveryDays() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        // These are the criteria the function builds for customer number 9810001.
        sc.addCondition("customernumber", 1, Long.valueOf(9810001L), 9);
        ArrayList<Department> deps = TestServer.inTransaction(() -> Main.getBean(IPDDepartment.class).getCollection(sc));

        // both departments of the customer, active or not, by number; the other customer's is left out
        assertEquals(2, deps.size());
        // Number 1 (9810012) comes before number 2 (9810011), even though 9810012 is inactive.
        assertEquals(9810012L, deps.get(0).getID());
        assertEquals(9810011L, deps.get(1).getID());
        assertEquals(9810001L, deps.get(1).getCustomer().getID());
        assertTrue(deps.get(1).isDeliveredOn(1));
        assertTrue(deps.get(1).isDeliveredOn(4));
        assertFalse(deps.get(1).isDeliveredOn(2));
        assertFalse(deps.get(0).isDeliveredOn(1));
    }
}
