package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E18 PRINTCLIENTDELIVERYNOTE through the endpoint (no module check): it closes and prints an
 * existing note, so only an update is allowed.
 */
public class PrintClientDeliveryNoteFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void onlyAnUpdateIsAllowed() throws Exception {
        Answer answer = WebServiceEndpointTest.post("PRINTCLIENTDELIVERYNOTE", "Retrieve", "T-AU17-PCDN1",
                "<PrintClientDeliveryNoteRequest><ClientDeliveryNoteID>9030061</ClientDeliveryNoteID>"
                        + "<WorkstationID>1</WorkstationID></PrintClientDeliveryNoteRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
    }
}
