package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The functions whose business class stands reach it through their handler: E2 wearer inventory
 * changes, E4 customer functions, E5 route stop times, E7 standard deliveries, E8 sales notes, E9
 * soil transfer, E11 packing assistant, E12 picking assistant, E15 surveys, E17 flex fields, E18
 * report print, E19 credit-card portal. The test server has no licensed modules, so each business class
 * answers that its module is not active (a function without a handler is answered as unknown).
 */
public class FunctionHandlersTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** Posts the function and checks that its business class refused it for the missing module. */
    private static Answer refusedForItsModule(String function, String body) throws Exception {
        Answer answer = WebServiceEndpointTest.post(function, "Retrieve", "T-FH-" + function, body);
        assertTrue(answer.header, answer.header.contains("<ResponseCode>ERROR</ResponseCode>"));
        assertTrue(answer.header, answer.header.contains("ABS008"));
        return answer;
    }

    @Test
    public void wearerInventoryModificationChangeReachesItsModuleCheck() throws Exception {
        Answer answer = refusedForItsModule("WEARERINVENTORYMODIFICATIONCHANGE", "<WearerInventoryModificationChangeRequest/>");
        assertTrue(answer.header, answer.header.contains("WS_WEARERINVENTORY"));
    }

    @Test
    public void inactivateCustomerReachesItsModuleCheck() throws Exception {
        Answer answer = refusedForItsModule("INACTIVATECUSTOMER", "<InactivateCustomerRequest/>");
        assertTrue(answer.header, answer.header.contains("WS_CUSTOMER"));
        assertTrue(answer.body, answer.body.contains("InactivateCustomerResponse"));
    }

    @Test
    public void transferSoilReachesTheSoilCountFrame() throws Exception {
        Answer answer = refusedForItsModule("TRANSFERSOIL", "<TransferSoilRequest/>");
        assertTrue(answer.body, answer.body.contains("TransferSoilResponse"));
    }

    @Test
    public void surveyScoreReachesItsModuleCheck() throws Exception {
        refusedForItsModule("SURVEYSCORE", "<SurveyScoreRequest/>");
    }

    @Test
    public void flexFieldReachesItsModuleCheck() throws Exception {
        refusedForItsModule("CREATEORUPDATEFLEXFIELD", "<CreateOrUpdateFlexFieldRequest/>");
    }

    @Test
    public void printReportReachesItsModuleCheck() throws Exception {
        Answer answer = refusedForItsModule("PRINTREPORT", "<PrintReportRequest/>");
        assertTrue(answer.header, answer.header.contains("WS_REPORT"));
    }

    @Test
    public void creditCardPortalReachesItsModuleCheck() throws Exception {
        refusedForItsModule("CREDITCARDPORTAL", "<CreditCardPortalRequest/>");
    }

    @Test
    public void standardDeliveryReachesItsModuleCheck() throws Exception {
        Answer answer = refusedForItsModule("STANDARDDELIVERY", "<CPLStandardDeliveryRequest/>");
        assertTrue(answer.header, answer.header.contains("WS_CPL"));
    }

    @Test
    public void addSalesNoteReachesItsModuleCheck() throws Exception {
        refusedForItsModule("ADDSALESNOTE", "<AddSalesNoteRequest/>");
    }

    @Test
    public void routeStopTimeRefusesARetrieve() throws Exception {
        Answer answer = WebServiceEndpointTest.post("ROUTESTOPTIME", "Retrieve", "T-FH-ROUTESTOPTIME", "<RouteStopTimeRequest/>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
        assertTrue(answer.body, answer.body.contains("RouteStopTimeResponse"));
    }

    @Test
    public void packingAssistantEmployeeReachesItsModuleCheck() throws Exception {
        refusedForItsModule("PACKINGASSISTANTEMPLOYEE", "<PackingAssistantEmployeeRequest/>");
    }

    @Test
    public void pickingAssistantMoveStockReachesItsModuleCheck() throws Exception {
        refusedForItsModule("PICKINGASSISTANTMOVESTOCK", "<PickingAssistantMoveStockRequest/>");
    }
}
