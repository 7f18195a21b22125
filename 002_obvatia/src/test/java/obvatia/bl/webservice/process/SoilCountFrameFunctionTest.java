package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E9 CHECKUSER and COMPLETESOILCOUNT of the soil-count frame through the endpoint. CHECKUSER needs
 * the module WS_COUNTFRAME, which the test server does not license, so the dispatcher refuses it
 * with ABS008 and the empty user response; COMPLETESOILCOUNT reaches InterfaceBOSCompleteSoilCount,
 * which completes a soil count only in update mode and refuses a retrieve with ABS006. Both are
 * logged as errors.
 */
public class SoilCountFrameFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void checkUserIsRefusedWithoutItsModuleAndCompleteSoilCountOnlyUpdates() throws Exception {
        Answer answer = WebServiceEndpointTest.post("CHECKUSER", "Retrieve", "T-WS-6200031",
                "<CheckUserRequest><UserName>ws6200031</UserName></CheckUserRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS008</Code>"));
        assertTrue(answer.body, answer.body.contains("<UserID>-1</UserID>"));
        assertArrayEquals(new String[] { "ERROR", "ABS008", "CHECKUSER" }, WebServiceEndpointTest.logRow("T-WS-6200031"));

        answer = WebServiceEndpointTest.post("COMPLETESOILCOUNT", "Retrieve", "T-WS-6200032",
                "<CompleteSoilCountRequest><SoilCountLineID>6200032</SoilCountLineID></CompleteSoilCountRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
        assertArrayEquals(new String[] { "ERROR", "ABS006", "COMPLETESOILCOUNT" }, WebServiceEndpointTest.logRow("T-WS-6200032"));
    }
}
