package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E5 ROUTESTOPTIME through its handler into InterfaceBOSRouteStopTime, which stores route stop
 * times and refuses any other transaction type. The refusals for a module that is not licensed
 * are in ModuleRefusalTest.
 */
public class FunctionHandlersTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void routeStopTimeRefusesARetrieve() throws Exception {
        // This class only stores stop times, so a Retrieve gets ABS006. The body still carries the
        // RouteStopTimeResponse element.
        Answer answer = WebServiceEndpointTest.post("ROUTESTOPTIME", "Retrieve", "T-FH-ROUTESTOPTIME", "<RouteStopTimeRequest/>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
        assertTrue(answer.body, answer.body.contains("RouteStopTimeResponse"));
    }
}
