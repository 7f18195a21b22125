package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E5 NONBUSINESSDAY through the endpoint: a body that is no NonBusinessDayRequest is refused as
 * bad XML before the function runs (its module refusal is in ModuleRefusalTest).
 */
public class ProcessNonBusinessDayTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void bodyOfAnotherFunctionIsAnsweredAsBadXml() throws Exception {
        Answer answer = WebServiceEndpointTest.post("NONBUSINESSDAY", "New", "T-NBD-2", "<UserGroupRequest><GroupName>X</GroupName></UserGroupRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>ERROR</ResponseCode>"));
        assertTrue(answer.header, answer.header.contains("<Code>ABS007</Code>"));
    }
}
