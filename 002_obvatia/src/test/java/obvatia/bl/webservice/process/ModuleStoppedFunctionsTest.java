package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The functions whose business class stops at its web-service module check (the test server has
 * no licensed module): each reaches its handler and business class through the endpoint and is
 * refused with ABS008, naming the module where the class names it. One test per job group.
 */
public class ModuleStoppedFunctionsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** Posts each function (code, request root[, module]) and checks the module refusal. */
    private static void refused(String[]... functions) throws Exception {
        for (String[] f : functions) {
            Answer answer = WebServiceEndpointTest.post(f[0], "Retrieve", "T-AU17-MS-" + f[0], "<" + f[1] + "/>");
            assertTrue(f[0] + ": " + answer.header, answer.header.contains("<ResponseCode>ERROR</ResponseCode>"));
            assertTrue(f[0] + ": " + answer.header, answer.header.contains("ABS008"));
            if (f.length > 2) {
                assertTrue(f[0] + ": " + answer.header, answer.header.contains(f[2]));
            }
        }
    }

    @Test
    public void e1WearerInventoryFunctions() throws Exception {
        refused(new String[] { "ADDWEARERINVENTORY", "AddWearerInventoryRequest", "WS_WEARERINVENTORY" },
                new String[] { "DECREASEWEARERINVENTORY", "DecreaseWearerInventoryRequest", "WS_WEARERINVENTORY" },
                new String[] { "PRODUCTSIZECHANGE", "ProductSizeChangeRequest", "WS_WEARERINVENTORY" });
    }

    @Test
    public void e3e4e5CustomerFunctions() throws Exception {
        refused(new String[] { "CUSTOMERACTIVITY", "CustomerActivityRequest", "WS_CUSTOMER" },
                new String[] { "CONTRACTSPERCUSTOMER", "ContractsPerCustomerRequest", "WS_CUSTOMERCONTRACTS" },
                new String[] { "FULLPAYMENTONDELIVERY", "FullPaymentOnDeliveryRequest" },
                new String[] { "DEPARTMENT", "DepartmentRequest" },
                new String[] { "DISTRIBUTIONPOINT", "DistributionPointRequest" },
                new String[] { "DELIVERYPOINT", "DeliveryPointRequest", "WS_DEPARTMENT" });
    }

    @Test
    public void e6PriceListFunctions() throws Exception {
        refused(new String[] { "GENERALPRICELIST", "GeneralPriceListRequest", "WS_PRICELISTS" },
                new String[] { "GENERALPRICELISTLINE", "GeneralPriceListLineRequest", "WS_PRICELISTS" },
                new String[] { "PRICELISTPERCUSTOMER", "PriceListPerCustomerRequest", "WS_PRICELISTS" },
                new String[] { "PRODUCTGROUPPERCUSTOMER", "ProductGroupPerCustomerRequest", "WS_CUSTOMER" });
    }

    @Test
    public void e7e8e9DeliveryAndSoilCountFunctions() throws Exception {
        refused(new String[] { "PRODUCTLISTPERDISTRIBPOINT", "ProductListPerDistribRequest", "WS_CPL" },
                new String[] { "STANDARDDELIVERYLINE", "StandardDeliveryLineRequest", "WS_CPL" },
                new String[] { "STANDARDDELIVERYLINEINSTRUCTION", "StandardDeliveryLineInstructionRequest", "WS_CPL" },
                new String[] { "ONSITEINVENTORYADJUSTMENT", "OnSiteInventoryAdjustmentRequest", "WS_CPL" },
                new String[] { "STANDARDDELIVERYLINEDELIVERYSTOP", "StandardDeliveryLineDeliveryStopRequest", "WS_CPL" },
                new String[] { "RENTALQTYADJUSTMENT", "RentalQtyAdjustmentRequest", "WS_CPL" },
                new String[] { "ADDPACKINGNOTE", "AddPackingNoteRequest", "WS_DELIVERYVARIATION_PACKINGNOTE" },
                new String[] { "PURCHASEORDERCONFIRMATION", "PurchaseOrderConfirmationRequest", "WS_PURCHASEORDER" },
                new String[] { "PRODUCTSSOILCOUNT", "ProductSoilCountRequest" });
    }

    @Test
    public void e11PackingAssistantFunctions() throws Exception {
        String[] names = { "CONTAINERSCAN", "COUNT", "PACKINGNOTE", "PACKINGNOTELIST", "DELIVEREDQUANTITY", "PACKINGNOTECONTAINER",
                "PACKINGNOTELINE", "POOLSCAN", "PRINT", "PROCESS", "ROUTE", "SETTINGS" };
        String[] roots = { "ContainerScan", "Count", "Packingnote", "PackingNoteList", "DeliveredQuantity", "PackingNoteContainer",
                "PackingnoteLine", "PoolScan", "Print", "Process", "Route", "Settings" };
        for (int i = 0; i < names.length; i++) {
            refused(new String[] { "PACKINGASSISTANT" + names[i], "PackingAssistant" + roots[i] + "Request" });
        }
        // the laundry-order logout hands its request to the packing assistant count
        refused(new String[] { "APPCPLOGOUT", "PackingAssistantCountRequest" });
    }

    @Test
    public void e12PickingAssistantFunctions() throws Exception {
        String[] roots = { "Settings", "StockedItems", "UniqueStockItem", "CountLine", "PickLineAndQuantity", "PickList",
                "StockroomLocation", "StockCorrection", "StockCount" };
        for (String root : roots) {
            refused(new String[] { "PICKINGASSISTANT" + root.toUpperCase(), "PickingAssistant" + root + "Request" });
        }
    }

    @Test
    public void e14e15e17ContactSurveyAndFlexFieldFunctions() throws Exception {
        refused(new String[] { "CONTACT", "ContactRequest" },
                new String[] { "SURVEYTYPELIST", "SurveyTypeListRequest" },
                new String[] { "SURVEYTYPEQUESTIONLIST", "SurveyTypeQuestionListRequest" },
                new String[] { "REMOVEFLEXFIELD", "RemoveFlexFieldRequest" },
                new String[] { "CREATEORUPDATEFLEXFIELDDATA", "CreateOrUpdateFlexFieldDataRequest" });
    }
}
