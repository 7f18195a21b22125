package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E4 CUSTOMERBILLINGCOMMENTS through the endpoint into InterfaceBOSCustomerBillingComments. The
 * test server has no module WS_CUSTOMER licensed, so the comments are refused with ABS008 naming
 * the module, answered with the empty response element and logged as an error.
 */
public class CustomerBillingCommentsFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void billingCommentsAreRefusedWithoutTheirModuleAndLogged() throws Exception {
        Answer answer = WebServiceEndpointTest.post("CUSTOMERBILLINGCOMMENTS", "New", "T-WS-6200021",
                "<CustomerBillingCommentRequest><CustomerBillingComment><BillingComment><Description>c</Description><Type>1</Type>"
                        + "</BillingComment><CustomerNumber>6200021</CustomerNumber></CustomerBillingComment></CustomerBillingCommentRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS008</Code>"));
        assertTrue(answer.header, answer.header.contains("WS_CUSTOMER"));
        assertTrue(answer.body, answer.body.contains("CustomerBillingCommentsResponse"));
        assertArrayEquals(new String[] { "ERROR", "ABS008", "CUSTOMERBILLINGCOMMENTS" }, WebServiceEndpointTest.logRow("T-WS-6200021"));
    }
}
