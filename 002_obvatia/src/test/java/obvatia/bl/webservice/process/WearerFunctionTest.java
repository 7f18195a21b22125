package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E1 MODIFYWEARER, QUITWEARER, INCREASEWEARERINVENTORY, ADDLOCKER and INACTIVATELOCKER through the
 * endpoint into InterfaceBOSWebSrvWearer. The test server has neither WS_WEARERS nor
 * WS_WEARERINVENTORY licensed, so each is refused naming its module, answered with its response
 * element (INACTIVATELOCKER with an empty body: it lists employments only for WRR036) and logged as
 * an error, with code ABS008 (ADDLOCKER, whose catch keeps only the message, with no code).
 */
public class WearerFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Posts the function and checks the refusal for the module in the answer, the response element
     * of the body (empty: no body) and the log row (code may be null).
     */
    private static void refused(String function, String messageID, String body, String module, String response, String code) throws Exception {
        Answer answer = WebServiceEndpointTest.post(function, "Update", messageID, body);
        assertTrue(answer.header, answer.header.contains("<ResponseCode>ERROR</ResponseCode>"));
        assertTrue(answer.header, answer.header.contains("Module " + module + " is not active"));
        assertTrue(answer.body, response.isEmpty() ? answer.body.isEmpty() : answer.body.contains(response));
        assertArrayEquals(new String[] { "ERROR", code, function }, WebServiceEndpointTest.logRow(messageID));
    }

    @Test
    public void wearerFunctionsAreRefusedWithoutTheirModulesAndLogged() throws Exception {
        refused("MODIFYWEARER", "T-WS-6200011", "<ModifyWearerRequest><Wearer><CustomerNumber>6200011</CustomerNumber>"
                + "<WearerNumber>1</WearerNumber><FullName>W</FullName><Gender>F</Gender><WearerEmployment><OperationMode>Update</OperationMode>"
                + "<SequenceNumber>1</SequenceNumber></WearerEmployment></Wearer></ModifyWearerRequest>", "WS_WEARERS", "ModifyWearerResponse", "ABS008");
        refused("QUITWEARER", "T-WS-6200012", "<QuitWearerRequest><Wearer><CustomerNumber>6200011</CustomerNumber><WearerNumber>1</WearerNumber>"
                + "<DateInactive><Day>1</Day><Month>2</Month><Year>2026</Year></DateInactive><CancelWorkOrders>true</CancelWorkOrders>"
                + "</Wearer></QuitWearerRequest>", "WS_WEARERS", "QuitWearerResponse", "ABS008");
        refused("INCREASEWEARERINVENTORY", "T-WS-6200013", "<IncreaseWearerInventoryRequest><WearerEmployment><CustomerNumber>6200011</CustomerNumber>"
                + "<SequenceNumber>1</SequenceNumber><WearerNumber>1</WearerNumber></WearerEmployment></IncreaseWearerInventoryRequest>",
                "WS_WEARERINVENTORY", "IncreaseWearerInventoryResponse", "ABS008");
        refused("ADDLOCKER", "T-WS-6200014", "<AddLockerRequest><Locker><Bank>B</Bank><CustomerNumber>6200011</CustomerNumber>"
                + "<Locker>62</Locker></Locker></AddLockerRequest>", "WS_WEARERS", "AddLockerResponse", null);
        refused("INACTIVATELOCKER", "T-WS-6200015", "<InactivateLockerRequest><Locker><Bank>B</Bank><CustomerNumber>6200011</CustomerNumber>"
                + "<Locker>62</Locker></Locker></InactivateLockerRequest>", "WS_WEARERS", "", "ABS008");
    }
}
