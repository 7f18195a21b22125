package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E1 ADDWEARER through the endpoint. The wearer bean needs the module WS_WEARERS; the test server
 * has none licensed, so the request is answered with ABS008 and an empty wearer, and logged.
 */
public class ProcessAddWearerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void wearerIsRefusedWithoutItsModule() throws Exception {
        Answer answer = WebServiceEndpointTest.post("ADDWEARER", "New", "T-WEAR-1",
                "<AddWearerRequest><Wearer><CustomerNumber>9103</CustomerNumber></Wearer></AddWearerRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS008</Code>"));
        assertTrue(answer.header, answer.header.contains("WS_WEARERS"));
        assertTrue(answer.body, answer.body.contains("<WearerID>0</WearerID>"));
        assertArrayEquals(new String[] { "ERROR", "ABS008", "ADDWEARER" }, WebServiceEndpointTest.logRow("T-WEAR-1"));
    }
}
