package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E8 PURCHASEORDER through the endpoint into InterfaceBOSPurchaseOrder. The test server has no
 * module WS_PURCHASEORDER licensed, so the retrieve is refused with ABS008 naming the module and
 * logged as an error.
 */
public class PurchaseOrderFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void purchaseOrderRetrieveIsRefusedWithoutItsModuleAndLogged() throws Exception {
        Answer answer = WebServiceEndpointTest.post("PURCHASEORDER", "Retrieve", "T-WS-6200051",
                "<PurchaseOrderRequest><ApprovalDate><Day>1</Day><Month>2</Month><Year>2026</Year></ApprovalDate>"
                        + "<PurchaseOrder><BusinessUnitCode>B62</BusinessUnitCode><PurchaseOrderNumber>6200051</PurchaseOrderNumber>"
                        + "</PurchaseOrder></PurchaseOrderRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS008</Code>"));
        assertTrue(answer.header, answer.header.contains("WS_PURCHASEORDER"));
        assertArrayEquals(new String[] { "ERROR", "ABS008", "PURCHASEORDER" }, WebServiceEndpointTest.logRow("T-WS-6200051"));
    }
}
