/*
 * Sets up a customer once, along with web user 9430001, department 17 'Maternity ward' and one
 * active point in it. The test posts an APPCPDEPARTMENT Retrieve request through
 * WebServiceEndpointTest.post and checks the answer's header and body by substring.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E13 APPCPDEPARTMENT through the endpoint: each department of the answer carries its own number and
 * description.
 */
public class WebUserLaundryOrderDepartmentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9430001, 9430001, 'Laundry department numbers')");
        // The password encryption is 'PLAIN' and the user is active on plant 1 with language 1.
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, CONVERTEDPASSWORD, PLANT_ID, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, "
                + "TIMESTAMP) values (9430001, 'DEPTNUMBERS', 'X', 'PLAIN', 'k', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9430001, 9430001, 17, 'Maternity ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9430001, 9430001, 1, 'Maternity point', 'Y')");
    }

    @Test
    public void answersTheNumberAndDescriptionOfEachDepartment() throws Exception {
        // The request names the customer and web user inserted in setup, both 9430001, and a date
        // given field by field as day 1, month 6, year 2027 with zero time.
        Answer answer = WebServiceEndpointTest.post("APPCPDEPARTMENT", "Retrieve", "T-DEPNR-1", "<AppCPDepartmentRequest><CID>9430001</CID>"
                + "<DL><Day>1</Day><Hours>0</Hours><Milliseconds>0</Milliseconds><Minutes>0</Minutes><Month>6</Month><Seconds>0</Seconds><Year>2027</Year></DL>"
                + "<WU>9430001</WU></AppCPDepartmentRequest>");
        // Each assertTrue passes the header or body as its message, so a failure prints the whole
        // text.
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // DEPNR must be 17, the department's own number, not its id 9430001.
        assertTrue(answer.body, answer.body.contains("<DEPNR>17</DEPNR>"));
        assertTrue(answer.body, answer.body.contains("<DEPD>Maternity ward</DEPD>"));
    }
}
