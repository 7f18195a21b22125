package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E3 CUSTOMER through the endpoint. The dispatcher checks the modules WS_CUSTOMER or
 * WS_COUNTFRAME before the handler runs; the test server has none licensed, so the answer is
 * ABS008 with the empty customer response, and the refusal is logged.
 */
public class ProcessCustomerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void customerIsRefusedByTheDispatcherWithoutItsModule() throws Exception {
        Answer answer = WebServiceEndpointTest.post("CUSTOMER", "New", "T-CUST-1",
                "<CustomerRequest><Customer><CustomerNumber>9102</CustomerNumber></Customer></CustomerRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS008</Code>"));
        assertTrue(answer.body, answer.body.contains("<CustomerID>-1</CustomerID>"));
        assertArrayEquals(new String[] { "ERROR", "ABS008", "CUSTOMER" }, WebServiceEndpointTest.logRow("T-CUST-1"));
    }
}
