/*
 * Checks the EMPLOYEEFUNCTIONLIST function end to end. Setup stores one active and one inactive
 * employee function. The single test then posts three requests and reads the answer header and
 * body as plain text. The body checks match only these two codes, so other functions in the shared
 * test database do not affect them.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E16 EMPLOYEEFUNCTIONLIST through the endpoint: the active employee functions by default, the
 * inactive ones on request, and only retrieve transactions.
 */
public class ProcessEmployeeFunctionListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // The two rows differ only in their ACTIVE flag, 'Y' or 'N', which is what the list
            // filter is tested on.
            st.executeUpdate("INSERT INTO EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, ACTIVE) VALUES (99401, 'WSEF-ON', 'Y')");
            st.executeUpdate("INSERT INTO EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, ACTIVE) VALUES (99402, 'WSEF-OFF', 'N')");
        }
    }

    @Test
    public void activeFunctionsAreListedUnlessInactiveAreAskedFor() throws Exception {
        Answer answer = WebServiceEndpointTest.post("EMPLOYEEFUNCTIONLIST", "Retrieve", "<EmployeeFunctionListRequest/>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertTrue(answer.body, answer.body.contains("WSEF-ON"));
        // With an empty request the list is filtered, so the 'N' row must be missing although it
        // exists.
        assertFalse(answer.body, answer.body.contains("WSEF-OFF"));

        // Sending OnlyActive as false lifts the filter, so both codes must appear.
        answer = WebServiceEndpointTest.post("EMPLOYEEFUNCTIONLIST", "Retrieve",
                "<EmployeeFunctionListRequest><OnlyActive>false</OnlyActive></EmployeeFunctionListRequest>");
        assertTrue(answer.body, answer.body.contains("WSEF-OFF"));
        assertTrue(answer.body, answer.body.contains("WSEF-ON"));

        // The same body sent with New instead of Retrieve must be answered with code ABS006.
        answer = WebServiceEndpointTest.post("EMPLOYEEFUNCTIONLIST", "New", "<EmployeeFunctionListRequest/>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
    }
}
