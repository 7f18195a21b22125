/*
 * Tests the TURNOVERGROUP function through the web-service endpoint. It uses a sales journal group
 * inserted in setup, id 9030001 with code AU17SJ, and reads TURNOVERGROUP rows back with
 * TestServer queries. One test creates, retrieves and re-creates AU17TG1, in that order. The other
 * names an unknown sales journal group code for AU17TG2.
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
 * E6 TURNOVERGROUP through the endpoint (no module check): a new turnover group is stored with the
 * sales journal group its code names, the same code cannot be added twice, an unknown sales journal
 * group code is refused, and a retrieve by code answers the stored group.
 */
public class TurnoverGroupFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into SALESJOURNALGROUP (SALESJOURNALGROUP_ID, CODE, ACTIVE, TIMESTAMP) values (9030001, 'AU17SJ', 'Y', CURRENT_TIMESTAMP)");
    }

    /**
     * Builds a New body for one group. The legacy code is derived from the code, so AU17TG1 gives
     * L-AU17TG1, which the first test reads back.
     */
    private static String group(String code, String salesJournal) {
        return "<TurnoverGroupRequest><TurnoverGroup><Code>" + code + "</Code><LegacyCode>L-" + code
                + "</LegacyCode><SalesJournalGroupCode>" + salesJournal + "</SalesJournalGroupCode></TurnoverGroup></TurnoverGroupRequest>";
    }

    @Test
    public void newGroupIsStoredWithItsSalesJournalGroupAndCannotBeAddedTwice() throws Exception {
        Answer answer = WebServiceEndpointTest.post("TURNOVERGROUP", "New", "T-AU17-TG1", group("AU17TG1", "AU17SJ"));
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // The code AU17SJ in the request must resolve to id 9030001 from setup.
        assertEquals(9030001L, TestServer.number("select SALESJOURNALGROUP_ID from TURNOVERGROUP where CODE = ?", "AU17TG1"));
        assertEquals("L-AU17TG1", TestServer.query("select LEGACYCODE from TURNOVERGROUP where CODE = ?", "AU17TG1"));

        // The retrieve body carries only the code, and the answer body must contain it.
        Answer retrieved = WebServiceEndpointTest.post("TURNOVERGROUP", "Retrieve", "T-AU17-TG2",
                "<TurnoverGroupRequest><TurnoverGroup><Code>AU17TG1</Code></TurnoverGroup></TurnoverGroupRequest>");
        assertTrue(retrieved.header, retrieved.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertTrue(retrieved.body, retrieved.body.contains("AU17TG1"));

        Answer again = WebServiceEndpointTest.post("TURNOVERGROUP", "New", "T-AU17-TG3", group("AU17TG1", "AU17SJ"));
        assertTrue(again.header, again.header.contains("<Code>ABS001</Code>"));
        // After the refused duplicate, exactly one row with code AU17TG1 remains.
        assertEquals(1L, TestServer.number("select count(*) from TURNOVERGROUP where CODE = ?", "AU17TG1"));
    }

    @Test
    public void unknownSalesJournalGroupIsRefused() throws Exception {
        Answer answer = WebServiceEndpointTest.post("TURNOVERGROUP", "New", "T-AU17-TG4", group("AU17TG2", "AU17NOSJ"));
        assertTrue(answer.header, answer.header.contains("<Code>ABS002</Code>"));
        // number answers -1 when no row matches, so nothing was stored for AU17TG2.
        assertEquals(-1L, TestServer.number("select TURNOVERGROUP_ID from TURNOVERGROUP where CODE = ?", "AU17TG2"));
    }
}
