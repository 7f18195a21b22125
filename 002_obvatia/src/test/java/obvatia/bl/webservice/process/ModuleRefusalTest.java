/*
 * Posts requests for many web-service functions through the endpoint and checks that each one is
 * refused, with one test per path of refusal. Each test builds rows of strings and hands them to a
 * shared helper. The helper posts every row under a fresh message id and checks the header and the
 * body. For rows that ask for it, it also checks the web-service log row. The static counter is
 * shared by all three tests, so message ids stay distinct whatever order JUnit runs them in. The
 * third test builds most of its rows in loops from lists of name roots.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web-service functions behind a WS_* module, posted through the endpoint: the test server
 * licenses no module, so each is refused. Three paths refuse: the dispatcher
 * (ProcessRequestHelper.moduleAvailability) before the handler runs, answering the function's empty
 * response; the business class when the handler runs, naming its module where the class names it;
 * and the business bean's constructor while the handler is built, answered as ABS999.
 */
public class ModuleRefusalTest {

    /** Numbers the message ids, which the web-service log keeps in a short column. */
    private static int posted;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Posts each row (function, transaction type, body, what the refusal names (its module) or "",
     * response code or "", part of the answer's body or "", and "logged" where the function logs
     * its refusal) and checks the refusal, its message, body and log row.
     */
    private static void refused(List<String[]> rows) throws Exception {
        // Rows are checked in list order, and the first failing assertion throws out of the loop,
        // so later rows of the same test are not posted.
        for (String[] f : rows) {
            // Pre-increment, so the first post of the class gets T-MR-1; the same id is the key
            // for the log lookup below.
            String messageID = "T-MR-" + (++posted);
            // Columns 0 and 1 pick the function and the transaction type; column 2 is the request
            // body as posted.
            Answer answer = WebServiceEndpointTest.post(f[0], f[1], messageID, f[2]);
            // Every path, ABS999 included, must answer ERROR as the response code.
            assertTrue(f[0] + ": " + answer.header, answer.header.contains("<ResponseCode>ERROR</ResponseCode>"));
            // With an empty code column the header must contain the text "is not active" instead
            // of a code; the ADDLOCKER row, for example, passes no code and is checked this way.
            assertTrue(f[0] + ": " + answer.header, answer.header.contains(f[4].isEmpty() ? "is not active" : "<Code>" + f[4] + "</Code>"));
            // An empty module column matches any header, because String.contains with an empty
            // string is true; the dispatcher rows rely on this.
            assertTrue(f[0] + ": " + answer.header, answer.header.contains(f[3]));
            // In the same way, an empty body column leaves the body unchecked.
            assertTrue(f[0] + ": " + answer.body, answer.body.contains(f[5]));
            // Only the length is tested, so any seventh value turns the log check on; rows with
            // six columns are never looked up in the log.
            if (f.length > 6) {
                // The expected log row is status, code and function, with null in place of the
                // code when the row expects none; ADDLOCKER, for example, expects ERROR, null,
                // ADDLOCKER.
                assertArrayEquals(f[0], new String[] { "ERROR", f[4].isEmpty() ? null : f[4], f[0] }, WebServiceEndpointTest.logRow(messageID));
            }
        }
    }

    /**
     * Every row here leaves the module column empty and expects ABS008; only CUSTOMER and
     * CHECKUSER are checked in the log.
     */
    @Test
    public void refusedByTheDispatcherBeforeTheHandlerRuns() throws Exception {
        // CUSTOMER and CHECKUSER post a filled request and expect -1 as the id in the body; the
        // other rows post an empty request element.
        refused(Arrays.asList(new String[][] {
                { "CUSTOMER", "New", "<CustomerRequest><Customer><CustomerNumber>9102</CustomerNumber></Customer></CustomerRequest>",
                        "", "ABS008", "<CustomerID>-1</CustomerID>", "logged" },
                { "CHECKUSER", "Retrieve", "<CheckUserRequest><UserName>ws6200031</UserName></CheckUserRequest>", "", "ABS008",
                        "<UserID>-1</UserID>", "logged" },
                { "DEPARTMENT", "Retrieve", "<DepartmentRequest/>", "", "ABS008", "" },
                { "DISTRIBUTIONPOINT", "Retrieve", "<DistributionPointRequest/>", "", "ABS008", "" },
                { "PRODUCTSSOILCOUNT", "Retrieve", "<ProductSoilCountRequest/>", "", "ABS008", "" },
                { "TRANSFERSOIL", "Retrieve", "<TransferSoilRequest/>", "", "ABS008", "TransferSoilResponse" } }));
    }

    /**
     * Rows name the module the refusal reports, or an empty string where it names none
     * (FLAGGARMENTS, UNFLAGGARMENTS, ADDSALESNOTE). Rows expecting ABS999 look for the text
     * "Message :ABS008" in the header instead of a module.
     */
    @Test
    public void refusedWhenTheHandlerRuns() throws Exception {
        // Date element fragment, shared by the QUITWEARER, FLAGGARMENTS and PURCHASEORDER
        // requests.
        String date = "<Day>1</Day><Month>2</Month><Year>2026</Year>";
        // Customer and wearer number pair that MODIFYWEARER, QUITWEARER and
        // INCREASEWEARERINVENTORY place inside their own wearer element.
        String wearer = "<CustomerNumber>6200011</CustomerNumber><WearerNumber>1</WearerNumber>";
        // A full Locker element, posted as it stands by ADDLOCKER and INACTIVATELOCKER.
        String locker = "<Locker><Bank>B</Bank><CustomerNumber>6200011</CustomerNumber><Locker>62</Locker></Locker>";
        // Each row that posts a filled request also carries the log column. Each row posting an
        // empty request element has six columns and is not looked up in the log.
        refused(Arrays.asList(new String[][] {
                // E1 wearers and wearer inventory
                { "ADDWEARER", "New", "<AddWearerRequest><Wearer><CustomerNumber>9103</CustomerNumber></Wearer></AddWearerRequest>",
                        "WS_WEARERS", "ABS008", "<WearerID>0</WearerID>", "logged" },
                { "MODIFYWEARER", "Update", "<ModifyWearerRequest><Wearer>" + wearer + "<FullName>W</FullName><Gender>F</Gender>"
                        + "<WearerEmployment><OperationMode>Update</OperationMode><SequenceNumber>1</SequenceNumber></WearerEmployment>"
                        + "</Wearer></ModifyWearerRequest>", "WS_WEARERS", "ABS008", "ModifyWearerResponse", "logged" },
                { "QUITWEARER", "Update", "<QuitWearerRequest><Wearer>" + wearer + "<DateInactive>" + date + "</DateInactive>"
                        + "<CancelWorkOrders>true</CancelWorkOrders></Wearer></QuitWearerRequest>", "WS_WEARERS", "ABS008", "QuitWearerResponse", "logged" },
                { "ADDLOCKER", "Update", "<AddLockerRequest>" + locker + "</AddLockerRequest>", "WS_WEARERS", "", "AddLockerResponse", "logged" },
                { "INACTIVATELOCKER", "Update", "<InactivateLockerRequest>" + locker + "</InactivateLockerRequest>", "WS_WEARERS", "ABS008", "", "logged" },
                { "INCREASEWEARERINVENTORY", "Update", "<IncreaseWearerInventoryRequest><WearerEmployment>" + wearer
                        + "<SequenceNumber>1</SequenceNumber></WearerEmployment></IncreaseWearerInventoryRequest>",
                        "WS_WEARERINVENTORY", "ABS008", "IncreaseWearerInventoryResponse", "logged" },
                { "ADDWEARERINVENTORY", "Retrieve", "<AddWearerInventoryRequest/>", "WS_WEARERINVENTORY", "ABS008", "" },
                { "DECREASEWEARERINVENTORY", "Retrieve", "<DecreaseWearerInventoryRequest/>", "WS_WEARERINVENTORY", "ABS008", "" },
                { "PRODUCTSIZECHANGE", "Retrieve", "<ProductSizeChangeRequest/>", "WS_WEARERINVENTORY", "ABS008", "" },
                // E2 garment flags and wearer-inventory changes
                { "FLAGGARMENTS", "Update", "<FlagGarmentsRequest><UniqueItem><BusinessUnitCode>B62</BusinessUnitCode><PrimaryID>6200001"
                        + "</PrimaryID><Flag><FlagAction>A</FlagAction><FlagCode>F62</FlagCode><FreeText>t</FreeText><StartDate>" + date
                        + "</StartDate></Flag></UniqueItem></FlagGarmentsRequest>", "", "ABS008", "FlagGarmentsResponse", "logged" },
                { "UNFLAGGARMENTS", "Update", "<UnflagGarmentsRequest><UniqueItem><BusinessUnitCode>B62</BusinessUnitCode><PrimaryID>6200001"
                        + "</PrimaryID><Flag><FlagCode>F62</FlagCode></Flag></UniqueItem></UnflagGarmentsRequest>", "", "ABS008",
                        "UnflagGarmentsResponse", "logged" },
                { "WEARERINVENTORYMODIFICATIONCHANGE", "Retrieve", "<WearerInventoryModificationChangeRequest/>", "WS_WEARERINVENTORY",
                        "ABS008", "" },
                // E3, E4 customers
                { "CUSTOMERACTIVITY", "Retrieve", "<CustomerActivityRequest/>", "WS_CUSTOMER", "ABS008", "" },
                { "CONTRACTSPERCUSTOMER", "Retrieve", "<ContractsPerCustomerRequest/>", "WS_CUSTOMERCONTRACTS", "ABS008", "" },
                { "INACTIVATECUSTOMER", "Retrieve", "<InactivateCustomerRequest/>", "WS_CUSTOMER", "ABS008", "InactivateCustomerResponse" },
                { "CUSTOMERBILLINGCOMMENTS", "New", "<CustomerBillingCommentRequest><CustomerBillingComment><BillingComment><Description>c"
                        + "</Description><Type>1</Type></BillingComment><CustomerNumber>6200021</CustomerNumber></CustomerBillingComment>"
                        + "</CustomerBillingCommentRequest>", "WS_CUSTOMER", "ABS008", "CustomerBillingCommentsResponse", "logged" },
                { "FULLPAYMENTONDELIVERY", "Retrieve", "<FullPaymentOnDeliveryRequest/>", "Message :ABS008", "ABS999", "" },
                // E5 delivery points and non-business days
                { "DELIVERYPOINT", "Retrieve", "<DeliveryPointRequest/>", "WS_DEPARTMENT", "ABS008", "" },
                { "NONBUSINESSDAY", "New", "<NonBusinessDayRequest><CloseStatus>Closed</CloseStatus><CustomerNumber>9101</CustomerNumber>"
                        + "<EndDate>2030-01-02</EndDate><StartDate>2030-01-01</StartDate></NonBusinessDayRequest>", "WS_NONBUSINESSDAY",
                        "ABS008", "<NonBusinessDayResponse/>", "logged" },
                // E6 price lists and product lists
                { "GENERALPRICELIST", "Retrieve", "<GeneralPriceListRequest/>", "WS_PRICELISTS", "ABS008", "" },
                { "GENERALPRICELISTLINE", "Retrieve", "<GeneralPriceListLineRequest/>", "WS_PRICELISTS", "ABS008", "" },
                { "PRICELISTPERCUSTOMER", "Retrieve", "<PriceListPerCustomerRequest/>", "WS_PRICELISTS", "ABS008", "" },
                { "PRODUCTGROUPPERCUSTOMER", "Retrieve", "<ProductGroupPerCustomerRequest/>", "WS_CUSTOMER", "ABS008", "" },
                { "PRODUCTLISTPERCUSTOMER", "New", "<ProductListPerCustomerRequest><ProductListPerCustomer><CustomerNumber>6200041"
                        + "</CustomerNumber></ProductListPerCustomer></ProductListPerCustomerRequest>", "WS_PLPC", "ABS008",
                        "<ProductListPerCustomer_ID>-1</ProductListPerCustomer_ID>", "logged" },
                // E7 standard deliveries
                { "PRODUCTLISTPERDISTRIBPOINT", "Retrieve", "<ProductListPerDistribRequest/>", "WS_CPL", "ABS008", "" },
                { "STANDARDDELIVERY", "Retrieve", "<CPLStandardDeliveryRequest/>", "WS_CPL", "ABS008", "" },
                { "STANDARDDELIVERYLINE", "Retrieve", "<StandardDeliveryLineRequest/>", "WS_CPL", "ABS008", "" },
                { "STANDARDDELIVERYLINEINSTRUCTION", "Retrieve", "<StandardDeliveryLineInstructionRequest/>", "WS_CPL", "ABS008", "" },
                { "STANDARDDELIVERYLINEDELIVERYSTOP", "Retrieve", "<StandardDeliveryLineDeliveryStopRequest/>", "WS_CPL", "ABS008", "" },
                { "ONSITEINVENTORYADJUSTMENT", "Retrieve", "<OnSiteInventoryAdjustmentRequest/>", "WS_CPL", "ABS008", "" },
                { "RENTALQTYADJUSTMENT", "Retrieve", "<RentalQtyAdjustmentRequest/>", "WS_CPL", "ABS008", "" },
                // E8 packing notes, sales notes, purchase orders
                { "ADDPACKINGNOTE", "Retrieve", "<AddPackingNoteRequest/>", "WS_DELIVERYVARIATION_PACKINGNOTE", "ABS008", "" },
                { "ADDSALESNOTE", "Retrieve", "<AddSalesNoteRequest/>", "", "ABS008", "" },
                { "PURCHASEORDERCONFIRMATION", "Retrieve", "<PurchaseOrderConfirmationRequest/>", "WS_PURCHASEORDER", "ABS008", "" },
                { "PURCHASEORDER", "Retrieve", "<PurchaseOrderRequest><ApprovalDate>" + date + "</ApprovalDate><PurchaseOrder>"
                        + "<BusinessUnitCode>B62</BusinessUnitCode><PurchaseOrderNumber>6200051</PurchaseOrderNumber></PurchaseOrder>"
                        + "</PurchaseOrderRequest>", "WS_PURCHASEORDER", "ABS008", "", "logged" },
                // E14, E15, E17, E18, E19
                { "CONTACT", "Retrieve", "<ContactRequest/>", "Message :ABS008", "ABS999", "" },
                { "SURVEYTYPELIST", "Retrieve", "<SurveyTypeListRequest/>", "Message :ABS008", "ABS999", "" },
                { "SURVEYTYPEQUESTIONLIST", "Retrieve", "<SurveyTypeQuestionListRequest/>", "Message :ABS008", "ABS999", "" },
                { "SURVEYSCORE", "Retrieve", "<SurveyScoreRequest/>", "Message :ABS008", "ABS999", "" },
                { "CREATEORUPDATEFLEXFIELD", "Retrieve", "<CreateOrUpdateFlexFieldRequest/>", "Message :ABS008", "ABS999", "" },
                { "REMOVEFLEXFIELD", "Retrieve", "<RemoveFlexFieldRequest/>", "Message :ABS008", "ABS999", "" },
                { "CREATEORUPDATEFLEXFIELDDATA", "Retrieve", "<CreateOrUpdateFlexFieldDataRequest/>", "Message :ABS008", "ABS999", "" },
                { "PRINTREPORT", "Retrieve", "<PrintReportRequest/>", "WS_REPORT", "ABS008", "" },
                { "CREDITCARDPORTAL", "Retrieve", "<CreditCardPortalRequest/>", "Message :ABS008", "ABS999", "" } }));
    }

    /**
     * Every row here expects ABS999 with the nested-exception text in place of a module, and none
     * of them is checked in the log.
     */
    @Test
    public void refusedWhileTheHandlerIsBuilt() throws Exception {
        // Header text that the module column must contain: the ABS008 refusal nested inside a
        // constructor failure.
        String refusal = "Constructor threw exception; nested exception is obvatia.exceptions.ABSWebServiceException: ABS008";
        // the laundry-order logout hands its request to the packing assistant count
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] { "APPCPLOGOUT", "Retrieve", "<PackingAssistantCountRequest/>", refusal, "ABS999", "" });
        // E11 packing assistant and E12 picking assistant
        String[] packing = { "ContainerScan", "Count", "Packingnote", "PackingNoteList", "DeliveredQuantity", "PackingNoteContainer",
                "PackingnoteLine", "PoolScan", "Print", "Process", "Route", "Settings", "Employee" };
        String[] picking = { "Settings", "StockedItems", "UniqueStockItem", "CountLine", "PickLineAndQuantity", "PickList",
                "StockroomLocation", "StockCorrection", "StockCount", "MoveStock" };
        // The function name upper-cases the root, while the request element keeps its case. For
        // example, PoolScan posts function PACKINGASSISTANTPOOLSCAN with the body
        // <PackingAssistantPoolScanRequest/>.
        for (String root : packing) {
            rows.add(new String[] { "PACKINGASSISTANT" + root.toUpperCase(), "Retrieve", "<PackingAssistant" + root + "Request/>", refusal, "ABS999", "" });
        }
        // The same scheme applies to picking; MoveStock, for example, gives
        // PICKINGASSISTANTMOVESTOCK. Settings appears in both arrays but yields two distinct
        // functions through the prefix.
        for (String root : picking) {
            rows.add(new String[] { "PICKINGASSISTANT" + root.toUpperCase(), "Retrieve", "<PickingAssistant" + root + "Request/>", refusal, "ABS999", "" });
        }
        // 1 + 13 + 10 = 24 rows, posted in the order they were added.
        refused(rows);
    }
}
