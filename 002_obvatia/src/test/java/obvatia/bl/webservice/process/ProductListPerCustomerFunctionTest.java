package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E6 PRODUCTLISTPERCUSTOMER through the endpoint into InterfaceBOSProductListPerCustomer. The test
 * server has no module WS_PLPC licensed, so the lines are refused with ABS008 naming the module,
 * answered with the response holding ID -1 and logged as an error.
 */
public class ProductListPerCustomerFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void productListLinesAreRefusedWithoutTheirModuleAndLogged() throws Exception {
        Answer answer = WebServiceEndpointTest.post("PRODUCTLISTPERCUSTOMER", "New", "T-WS-6200041",
                "<ProductListPerCustomerRequest><ProductListPerCustomer><CustomerNumber>6200041</CustomerNumber>"
                        + "</ProductListPerCustomer></ProductListPerCustomerRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS008</Code>"));
        assertTrue(answer.header, answer.header.contains("WS_PLPC"));
        assertTrue(answer.body, answer.body.contains("<ProductListPerCustomer_ID>-1</ProductListPerCustomer_ID>"));
        assertArrayEquals(new String[] { "ERROR", "ABS008", "PRODUCTLISTPERCUSTOMER" }, WebServiceEndpointTest.logRow("T-WS-6200041"));
    }
}
