/*
 * Tests the PRODUCTGROUP function through the web-service endpoint and checks the stored
 * PRODUCTGROUP and PRODUCTGROUPPLANT rows with TestServer queries. Setup adds one turnover group,
 * id 9030002 with code AU17RENT. Both accepted requests name it as their rent turnover group.
 * Plant rows are read for PLANT_ID 1. Each test uses its own product group code, so they do not
 * depend on order.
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
 * E6 PRODUCTGROUP through the endpoint (no module check): a new product group stores the plant's
 * turnover groups it names, the corrections turnover group falling back to the rent one; an unknown
 * turnover group code is refused and stores nothing.
 */
public class ProductGroupFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE, ACTIVE, TIMESTAMP) values (9030002, 'AU17RENT', 'Y', CURRENT_TIMESTAMP)");
    }

    /**
     * Builds a request with only a code and a rent turnover group code. No corrections group is
     * sent, and the first test relies on that.
     */
    private static String group(String code, String rentTurnover) {
        return "<ProductGroupRequest><ProductGroup><Code>" + code + "</Code><RentTurnoverGroupCode>" + rentTurnover
                + "</RentTurnoverGroupCode></ProductGroup></ProductGroupRequest>";
    }

    @Test
    public void newGroupTakesTheRentTurnoverGroupAlsoForCorrections() throws Exception {
        Answer answer = WebServiceEndpointTest.post("PRODUCTGROUP", "New", "T-AU17-PG1", group("AU17PG1", "AU17RENT"));
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // The third test expects -1 from number when no row matches, so a positive id here shows
        // the group was stored.
        long id = TestServer.number("select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = ?", "AU17PG1");
        assertTrue(id > 0);
        assertEquals(9030002L, TestServer.number("select RENTTURNOVERGROUP_ID from PRODUCTGROUPPLANT where PRODUCTGROUP_ID = ? and PLANT_ID = 1", id));
        // No corrections group was sent, so CORRECTIONSTURNOVERGROUP_ID must equal the rent one,
        // 9030002.
        assertEquals(9030002L, TestServer.number("select CORRECTIONSTURNOVERGROUP_ID from PRODUCTGROUPPLANT where PRODUCTGROUP_ID = ? and PLANT_ID = 1", id));

        // Posting the same code AU17PG1 again is refused with ABS001.
        Answer again = WebServiceEndpointTest.post("PRODUCTGROUP", "New", "T-AU17-PG2", group("AU17PG1", "AU17RENT"));
        assertTrue(again.header, again.header.contains("<Code>ABS001</Code>"));
    }

    @Test
    public void newGroupSentInactiveIsStoredInactive() throws Exception {
        String xml = "<ProductGroupRequest><ProductGroup><Active>false</Active><Code>P955PG1</Code><RentTurnoverGroupCode>AU17RENT"
                + "</RentTurnoverGroupCode></ProductGroup></ProductGroupRequest>";
        Answer answer = WebServiceEndpointTest.post("PRODUCTGROUP", "New", "T-955-PG1", xml);
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        long id = TestServer.number("select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = ?", "P955PG1");
        // Active false in the request is checked as 'N' on the plant 1 row.
        assertEquals("N", TestServer.query("select ACTIVE from PRODUCTGROUPPLANT where PRODUCTGROUP_ID = ? and PLANT_ID = 1", id));
    }

    @Test
    public void unknownTurnoverGroupIsRefused() throws Exception {
        Answer answer = WebServiceEndpointTest.post("PRODUCTGROUP", "New", "T-AU17-PG3", group("AU17PG2", "AU17NOTG"));
        assertTrue(answer.header, answer.header.contains("<Code>ABS002</Code>"));
        // AU17NOTG names no turnover group. Besides the ABS002 answer, no product group with code
        // AU17PG2 may exist, which shows as -1.
        assertEquals(-1L, TestServer.number("select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = ?", "AU17PG2"));
    }
}
