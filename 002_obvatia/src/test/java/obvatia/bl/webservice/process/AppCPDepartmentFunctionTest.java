/*
 * Sets up one customer with two departments and three active consumption points, two in the first
 * department and one in the second, and a web user whose rights cover only the first department.
 * It then posts APPCPDEPARTMENT through the shared endpoint helper and expects the first
 * department's two points in the answer and not the third.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E13 APPCPDEPARTMENT through the endpoint (customer-portal laundry orders): the app gets the active
 * consumption points of the customer's departments, limited to the departments the web user has
 * rights for when he has any.
 */
public class AppCPDepartmentFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Customer id and number are the same value, which the request passes as CID.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9030071, 9030071, 'Laundry departments')");
        // The web user's id is what the request sends as WU.
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, CONVERTEDPASSWORD, PLANT_ID, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, "
                + "TIMESTAMP) values (9030071, 'AU17DEPTS', 'X', 'PLAIN', 'k', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        // Creates departments 9030071 and 9030072, each with a number equal to its id.
        for (long dept = 9030071; dept <= 9030072; dept++) {
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, 9030071, ?, 'AU17 ward', 'Y')", dept, dept);
        }
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9030071, 9030071, 1, 'AU17 point A1', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9030072, 9030071, 2, 'AU17 point A2', 'Y')");
        // The only point of the second department, the one the answer must leave out.
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9030073, 9030072, 3, 'AU17 point B', 'Y')");
        // the web user has rights for the first department only
        TestServer.update("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (9030071, 9030071, 9030071)");
        // The rights row hangs off the web user's customer link and names one department only.
        TestServer.update("insert into WEBUSERDEPARTMENT (WEBUSERCUSTOMER_ID, DEPARTMENT_ID) values (9030071, 9030071)");
    }

    @Test
    public void answersTheConsumptionPointsOfTheDepartmentsTheWebUserMaySee() throws Exception {
        // A fixed message ID is passed instead of the default built from "T-" and the function; DL
        // carries a date split into separate fields.
        Answer answer = WebServiceEndpointTest.post("APPCPDEPARTMENT", "Retrieve", "T-AU17-LD1", "<AppCPDepartmentRequest><CID>9030071</CID>"
                + "<DL><Day>1</Day><Hours>0</Hours><Milliseconds>0</Milliseconds><Minutes>0</Minutes><Month>6</Month><Seconds>0</Seconds><Year>2027</Year></DL>"
                + "<WU>9030071</WU></AppCPDepartmentRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertTrue(answer.body, answer.body.contains("<CPID>9030071</CPID>"));
        assertTrue(answer.body, answer.body.contains("<CPID>9030072</CPID>"));
        // Excluded because the web user has no right for department 9030072.
        assertFalse(answer.body, answer.body.contains("<CPID>9030073</CPID>"));
    }
}
