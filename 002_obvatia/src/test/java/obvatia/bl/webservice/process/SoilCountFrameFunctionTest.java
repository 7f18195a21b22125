package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E9 COMPLETESOILCOUNT of the soil-count frame through the endpoint: it reaches
 * InterfaceBOSCompleteSoilCount, which completes a soil count only in update mode and refuses a
 * retrieve with ABS006, logged as an error.
 */
public class SoilCountFrameFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void completeSoilCountOnlyUpdates() throws Exception {
        Answer answer = WebServiceEndpointTest.post("COMPLETESOILCOUNT", "Retrieve", "T-WS-6200032",
                "<CompleteSoilCountRequest><SoilCountLineID>6200032</SoilCountLineID></CompleteSoilCountRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
        assertArrayEquals(new String[] { "ERROR", "ABS006", "COMPLETESOILCOUNT" }, WebServiceEndpointTest.logRow("T-WS-6200032"));
    }
}
