package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E5 NONBUSINESSDAY through the endpoint. The test server has no licensed modules, so the
 * function answers that its module WS_NONBUSINESSDAY is not active, logs the refusal and stores
 * nothing; a body that is no NonBusinessDayRequest is refused before.
 */
public class ProcessNonBusinessDayTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void nonBusinessDayIsRefusedWithoutItsModule() throws Exception {
        Answer answer = WebServiceEndpointTest.post("NONBUSINESSDAY", "New", "T-NBD-1",
                "<NonBusinessDayRequest><CloseStatus>Closed</CloseStatus><CustomerNumber>9101</CustomerNumber>"
                        + "<EndDate>2030-01-02</EndDate><StartDate>2030-01-01</StartDate></NonBusinessDayRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS008</Code>"));
        assertTrue(answer.header, answer.header.contains("WS_NONBUSINESSDAY"));
        assertTrue(answer.body, answer.body.contains("<NonBusinessDayResponse/>"));
        assertArrayEquals(new String[] { "ERROR", "ABS008", "NONBUSINESSDAY" }, WebServiceEndpointTest.logRow("T-NBD-1"));
    }

    @Test
    public void bodyOfAnotherFunctionIsAnsweredAsBadXml() throws Exception {
        Answer answer = WebServiceEndpointTest.post("NONBUSINESSDAY", "New", "T-NBD-2", "<UserGroupRequest><GroupName>X</GroupName></UserGroupRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>ERROR</ResponseCode>"));
        assertTrue(answer.header, answer.header.contains("<Code>ABS007</Code>"));
    }
}
