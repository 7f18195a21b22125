package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E2 FLAGGARMENTS and UNFLAGGARMENTS through the endpoint into InterfaceBOSWebSrvFlag. The test
 * server has no module WS_GARMENTFLAGS licensed, so both are refused with ABS008, answered with
 * their empty response element and logged as errors.
 */
public class FlagGarmentsFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void flagAndUnflagAreRefusedWithoutTheirModuleAndLogged() throws Exception {
        Answer answer = WebServiceEndpointTest.post("FLAGGARMENTS", "Update", "T-WS-6200001",
                "<FlagGarmentsRequest><UniqueItem><BusinessUnitCode>B62</BusinessUnitCode><PrimaryID>6200001</PrimaryID>"
                        + "<Flag><FlagAction>A</FlagAction><FlagCode>F62</FlagCode><FreeText>t</FreeText>"
                        + "<StartDate><Day>1</Day><Month>2</Month><Year>2026</Year></StartDate></Flag></UniqueItem></FlagGarmentsRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS008</Code>"));
        assertTrue(answer.body, answer.body.contains("FlagGarmentsResponse"));
        assertArrayEquals(new String[] { "ERROR", "ABS008", "FLAGGARMENTS" }, WebServiceEndpointTest.logRow("T-WS-6200001"));

        answer = WebServiceEndpointTest.post("UNFLAGGARMENTS", "Update", "T-WS-6200002",
                "<UnflagGarmentsRequest><UniqueItem><BusinessUnitCode>B62</BusinessUnitCode><PrimaryID>6200001</PrimaryID>"
                        + "<Flag><FlagCode>F62</FlagCode></Flag></UniqueItem></UnflagGarmentsRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS008</Code>"));
        assertTrue(answer.body, answer.body.contains("UnflagGarmentsResponse"));
        assertArrayEquals(new String[] { "ERROR", "ABS008", "UNFLAGGARMENTS" }, WebServiceEndpointTest.logRow("T-WS-6200002"));
    }
}
