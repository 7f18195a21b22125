/*
 * Seeds customer 9030021 with no departments and posts CUSTOMERSERVICEDAYS requests built by one
 * helper that always asks for department 77, point 1 and product AU17X, varying only the customer
 * number.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E4 CUSTOMERSERVICEDAYS through the endpoint (no module check): only a retrieve is allowed, and the
 * request's customer and then its department must exist (CUS001, CUS003) before any service day is
 * read.
 */
public class CustomerServiceDaysFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9030021, 9030021, 'Service days customer')");
    }

    /**
     * Only the customer number changes; department 77 never exists here, so a seeded customer
     * passes the first check and fails the second.
     */
    private static String request(long customer) {
        return "<CustomerServiceDaysRequest><CustomerServiceDays><ConsumptionPointNumber>1</ConsumptionPointNumber><CustomerNumber>" + customer
                + "</CustomerNumber><DepartmentNumber>77</DepartmentNumber><ProductCode>AU17X</ProductCode></CustomerServiceDays></CustomerServiceDaysRequest>";
    }

    @Test
    public void customerAndDepartmentMustExist() throws Exception {
        // 9039999 is not seeded, which gives CUS001; 9030021 exists, so the next check is reached
        // and gives CUS003.
        Answer unknownCustomer = WebServiceEndpointTest.post("CUSTOMERSERVICEDAYS", "Retrieve", "T-AU17-CSD1", request(9039999));
        assertTrue(unknownCustomer.header, unknownCustomer.header.contains("<Code>CUS001</Code>"));
        Answer unknownDepartment = WebServiceEndpointTest.post("CUSTOMERSERVICEDAYS", "Retrieve", "T-AU17-CSD2", request(9030021));
        assertTrue(unknownDepartment.header, unknownDepartment.header.contains("<Code>CUS003</Code>"));
    }

    @Test
    public void onlyARetrieveIsAllowed() throws Exception {
        // An Update with the same body answers ABS006 rather than CUS003, so the action is checked
        // before the customer.
        Answer answer = WebServiceEndpointTest.post("CUSTOMERSERVICEDAYS", "Update", "T-AU17-CSD3", request(9030021));
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
    }
}
