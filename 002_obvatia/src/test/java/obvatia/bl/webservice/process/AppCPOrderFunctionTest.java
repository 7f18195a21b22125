package obvatia.bl.webservice.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.time.LocalDate;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E13 APPCPORDER through the endpoint (customer-portal laundry orders, no module check): the action
 * is mandatory, and an order for a delivery date whose order deadline (of the web user's plant) has
 * passed is refused with ACP012; one still in time is accepted. APPCPCUSTDATE (the customer picked
 * in the app) records the web portal event of the web user for that customer.
 */
public class AppCPOrderFunctionTest {

    /**
     * The web user 9030051 belongs to plant 9030002, and its order requests are checked against
     * that plant's deadlines, so the plant, the user and the deadline rows are all set up once for
     * every test here.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The web user and the deadline rows below refer to this plant id.
            TestServer.plant(con, 9030002, "AU17LO");
        }
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, CONVERTEDPASSWORD, PLANT_ID, ACTIVE, SYSTEMUSER_ID, "
                + "TIMESTAMP) values (9030051, 'AU17LAUNDRY', 'X', 'PLAIN', 'k', 9030002, 'Y', 1, CURRENT_TIMESTAMP)");
        // orders for every delivery weekday are due by the start of the same day
        for (int day = 1; day <= 7; day++) {
            // There is one row per weekday 1 to 7, with the order day equal to the delivery day,
            // so any weekday that now() plus or minus n lands on has a deadline. The ids run from
            // 9030051 to 9030057.
            TestServer.update("insert into ORDERDEADLINE (ORDERDEADLINE_ID, PLANT_ID, DELIVERYDAY_ID, ORDERDAY_ID, DEADLINE) values (?, 9030002, ?, ?, "
                    + "TIMESTAMP '2000-01-01 00:00:00')", 9030050 + day, day, day);
        }
    }

    /**
     * The action is spliced in as raw XML, so an empty string leaves the Action element out
     * entirely. The delivery date is sent at midnight, and WU is the web user set up above.
     */
    private static String order(String action, LocalDate delivery) {
        return "<AppCPOrderRequest>" + action + "<CID>-1</CID><DD><Day>" + delivery.getDayOfMonth() + "</Day><Hours>0</Hours><Milliseconds>0</Milliseconds>"
                + "<Minutes>0</Minutes><Month>" + delivery.getMonthValue() + "</Month><Seconds>0</Seconds><Year>" + delivery.getYear()
                + "</Year></DD><WU>9030051</WU></AppCPOrderRequest>";
    }

    @Test
    public void pickingACustomerRecordsAWebPortalEvent() throws Exception {
        // The customer has no plant of its own, yet the event must carry 9030002, the plant of the
        // web user.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9030052, 9030052, 'Laundry order customer')");
        Answer answer = WebServiceEndpointTest.post("APPCPCUSTDATE", "Retrieve", "T-AU17-LO4",
                "<AppCPCustDateRequest><CID>9030052</CID><WU>9030051</WU></AppCPCustDateRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertEquals(9030002L, TestServer.number("select PLANT_ID from WEBPORTALEVENT where WEBUSER_ID = 9030051 and CUSTOMER_LINK_ID = 9030052"));
    }

    @Test
    public void theActionIsMandatory() throws Exception {
        // With a delivery a week ahead, the deadline cannot be what refuses the request; only the
        // missing Action can lead to ABS007.
        Answer answer = WebServiceEndpointTest.post("APPCPORDER", "Retrieve", "T-AU17-LO1", order("", LocalDate.now().plusDays(7)));
        assertTrue(answer.header, answer.header.contains("<Code>ABS007</Code>"));
    }

    @Test
    public void anOrderAfterItsDeadlineIsRefused() throws Exception {
        // Yesterday's same-day deadline has passed whatever time the test runs. Seven days ahead
        // falls on the same weekday, and its deadline is still to come.
        Answer late = WebServiceEndpointTest.post("APPCPORDER", "Retrieve", "T-AU17-LO2", order("<Action>1</Action>", LocalDate.now().minusDays(1)));
        assertTrue(late.header, late.header.contains("<Code>ACP012</Code>"));
        Answer inTime = WebServiceEndpointTest.post("APPCPORDER", "Retrieve", "T-AU17-LO3", order("<Action>1</Action>", LocalDate.now().plusDays(7)));
        assertTrue(inTime.header, inTime.header.contains("<ResponseCode>OK</ResponseCode>"));
    }
}
