/*
 * Tests the WEARERINVENTORYENDDATECHANGE function through the web-service endpoint on one
 * inventory line built in setup. Setup chains a customer, delivery day, wearer, employment,
 * product, size and the inventory line, all with id 9030011. The request names the line by
 * customer number, wearer number, sequence number, product code and size code. In the first test,
 * the refusal step checks against the date stored by the step before it. The other test posts New
 * and expects a refusal.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E2 WEARERINVENTORYENDDATECHANGE through the endpoint (its business class has no module check):
 * an update moves the inactive date of the wearer's inventory line of product and size; a date
 * before the line's active date is refused with WRR002 and stores nothing; only an update is allowed.
 */
public class WearerInventoryEndDateChangeFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Customer and wearer run from 2020-01-01 to 2099-12-31, which covers every date the tests
        // send.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DATEACTIVE, DATEINACTIVE)"
                + " values (9030011, 9030011, 'End date wearers', 'Y', DATE '2020-01-01', DATE '2099-12-31')");
        TestServer.update("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (9030011, 1, 2, 'D')");
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, TIMESTAMP)"
                + " values (9030011, 9030011, 1, 'End date wearer', 'END DATE WEARER', DATE '2020-01-01', DATE '2099-12-31', CURRENT_TIMESTAMP)");
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, TIMESTAMP) values (9030011, 9030011, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9030011, 'AU17EDP', 2)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9030011, 'AU17EDS')");
        // The line is active from 2026-01-01 to 2099-12-31; the first test expects a new inactive
        // date before 2026-01-01 to be refused.
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, CIRCINVENTORY,"
                + " FREEOFCHARGEQTY, ISSUEDQUIT, DATEACTIVE, DATEINACTIVE, TIMESTAMP)"
                + " values (9030011, 9030011, 9030011, 9030011, 2, 0, 0, DATE '2026-01-01', DATE '2099-12-31', CURRENT_TIMESTAMP)");
    }

    /**
     * Builds the request with the inactive date split into Year, Month and Day, and every time
     * field set to zero. CustomerNumber, WearerNumber, SequenceNumber, ProductCode and SizeCode
     * match the setup rows.
     */
    private static String change(int year, int month, int day) {
        return "<WearerInventoryEndDateChangeRequest><WearerEmployment><CustomerNumber>9030011</CustomerNumber>"
                + "<EndDateChange><DateInactive><Day>" + day + "</Day><Hours>0</Hours><Milliseconds>0</Milliseconds><Minutes>0</Minutes><Month>"
                + month + "</Month><Seconds>0</Seconds><Year>" + year + "</Year></DateInactive>"
                + "<ProductCode>AU17EDP</ProductCode><SizeCode>AU17EDS</SizeCode></EndDateChange>"
                + "<SequenceNumber>1</SequenceNumber><WearerNumber>1</WearerNumber></WearerEmployment></WearerInventoryEndDateChangeRequest>";
    }

    private static String inactiveDate() throws Exception {
        // TO_CHAR returns the date as YYYY-MM-DD, so it compares directly with strings like
        // 2098-06-30; String.valueOf turns a null result into "null".
        return String.valueOf(TestServer.query("select TO_CHAR(DATEINACTIVE, 'YYYY-MM-DD') from WEARERINVENTORY where WEARERINVENTORY_ID = 9030011"));
    }

    @Test
    public void updateMovesTheInactiveDateAndAnEarlierDateThanActiveIsRefused() throws Exception {
        Answer answer = WebServiceEndpointTest.post("WEARERINVENTORYENDDATECHANGE", "Update", "T-AU17-ED1", change(2098, 6, 30));
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertEquals("2098-06-30", inactiveDate());

        // 2025-06-30 lies before the active date 2026-01-01, so WRR002 is expected and the date
        // stays at 2098-06-30 from the step before.
        Answer refused = WebServiceEndpointTest.post("WEARERINVENTORYENDDATECHANGE", "Update", "T-AU17-ED2", change(2025, 6, 30));
        assertTrue(refused.header, refused.header.contains("<Code>WRR002</Code>"));
        assertEquals("2098-06-30", inactiveDate());
    }

    @Test
    public void onlyAnUpdateIsAllowed() throws Exception {
        // New is refused with ABS006, even for a date after the line's active date.
        Answer answer = WebServiceEndpointTest.post("WEARERINVENTORYENDDATECHANGE", "New", "T-AU17-ED3", change(2097, 1, 1));
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
    }
}
