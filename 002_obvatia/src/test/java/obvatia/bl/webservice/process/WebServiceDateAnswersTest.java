/*
 * Tests the date format of an EMPLOYEE retrieve. Setup inserts an employee function and one
 * employee with active date 2021-03-04 and inactive date 2098-11-12, and the test searches the
 * answer body for both dates.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dates of web-service answers whose binding fields are xs:dateTime (EMPLOYEE, NONBUSINESSDAY and
 * CONTACT write them with ABSUtil.fromDateToXMLGregorianCalendar): an EMPLOYEE retrieve answers the
 * employee's DateActive and DateInactive. Ids 9317xx.
 */
public class WebServiceDateAnswersTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The employee row points to this function through EMPLOYEEFUNCTION_ID 931701, so the
        // function is inserted first.
        TestServer.update("insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION) values (931701, 'WSDA', 'Date answers')");
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEEFUNCTION_ID, PLANT_ID, EMPLOYEENUMBER, NAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, TIMESTAMP)"
                + " values (931701, 931701, 1, 931701, 'WSDA employee', 'WSDA', DATE '2021-03-04', DATE '2098-11-12', CURRENT_TIMESTAMP)");
    }

    @Test
    public void employeeRetrieveAnswersTheActiveAndInactiveDates() throws Exception {
        Answer answer = WebServiceEndpointTest.post("EMPLOYEE", "Retrieve", "T-WSDA-EMP", "<EmployeeRequest/>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // Each date is matched with a trailing T, so it must be written with a time part.
        // DateInactive is searched from the DateActive position onward, so it must come after it.
        int start = answer.body.indexOf("<DateActive>2021-03-04T");
        assertTrue(answer.body, start >= 0);
        assertTrue(answer.body, answer.body.indexOf("<DateInactive>2098-11-12T", start) > start);
    }
}
