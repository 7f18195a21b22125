/*
 * Seeds a second plant, one employee function and two employees that differ only in their plant,
 * then posts EMPLOYEE requests through the endpoint and checks the text of the answer's header and
 * body.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E16 EMPLOYEE through the endpoint (no module check): a retrieve answers the employees of the web
 * session's plant, not those of another plant; other transactions are refused.
 */
public class EmployeeListFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // Created first because the second employee's PLANT_ID refers to plant 9030001.
            TestServer.plant(con, 9030001, "AU17P");
        }
        // Both employees below carry this function's id 9030001.
        TestServer.update("insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION) values (9030001, 'AU17F', 'Audit function')");
        // The retrieve must answer this employee on plant 1, so the test takes plant 1 to be the
        // session's plant.
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEEFUNCTION_ID, PLANT_ID, EMPLOYEENUMBER, NAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, TIMESTAMP)"
                + " values (9030031, 9030001, 1, 903031, 'AU17 own plant', 'AU17 OWN', DATE '2020-01-01', DATE '2099-12-31', CURRENT_TIMESTAMP)");
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEEFUNCTION_ID, PLANT_ID, EMPLOYEENUMBER, NAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, TIMESTAMP)"
                + " values (9030032, 9030001, 9030001, 903032, 'AU17 other plant', 'AU17 OTHER', DATE '2020-01-01', DATE '2099-12-31', CURRENT_TIMESTAMP)");
    }

    @Test
    public void retrieveAnswersTheEmployeesOfTheSessionPlant() throws Exception {
        // The request is empty, so the two employees can differ in the answer only by their plant.
        Answer answer = WebServiceEndpointTest.post("EMPLOYEE", "Retrieve", "T-AU17-EMP1", "<EmployeeRequest/>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertTrue(answer.body, answer.body.contains("AU17 own plant"));
        // The other plant's employee must be absent; this is what shows the answer is limited to
        // one plant.
        assertFalse(answer.body, answer.body.contains("AU17 other plant"));
    }

    @Test
    public void otherTransactionsAreRefused() throws Exception {
        Answer answer = WebServiceEndpointTest.post("EMPLOYEE", "New", "T-AU17-EMP2", "<EmployeeRequest/>");
        // A New on EMPLOYEE is answered with code ABS006 in the header.
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
    }
}
