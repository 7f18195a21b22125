/*
 * Checks the older linen assistant download of the delivery manager, called directly in a nested
 * server session. The setup builds a plant with two mobile devices, one marked as linen assistant
 * and one not. It adds a customer whose ward point is counted on day 2 by the first device, with a
 * norm stock of 25 for that day. One test walks the returned tree from customer through day,
 * schedule, department and point down to the product. The other checks status codes 1, 2 and 3 for
 * an unknown plant, an unknown device and a device not marked as linen assistant.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;


import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.LinenAssist.ConsumptionPointParam;
import obvatia.bl.webservice.LinenAssist.CustomerParam;
import obvatia.bl.webservice.LinenAssist.DayParam;
import obvatia.bl.webservice.LinenAssist.DepartmentParam;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownloadReturnParam;
import obvatia.bl.webservice.LinenAssist.ProductParam;
import obvatia.bl.webservice.LinenAssist.RouteParam;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G14: the download of the (older) linen assistant PDA through the delivery manager: the plant,
 * then per customer counted with the device its count days, stock count schedules, departments,
 * distribution points and products with their norm stock on the day; and the refusals for an
 * unknown plant, an unknown device and a device not set up as linen assistant.
 */
public class LinenAssistantPDATest {

    /**
     * The bean is fetched by its class DeliveryMgr, and both tests call linenAssistantDownload on
     * it.
     */
    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session opened on the server session holds every call of the class;
        // endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (4100031, 'D4 street 1', 'D4 city')");
        // The plant copies LANGUAGE_ID from plant 1; its code D4LA is what the download is asked
        // for.
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, ADDRESS_ID, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "select 4100031, 'D4LA', 'D4 linen plant', 4100031, LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1");
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (4100031, 'D4C', 'D4 currency', 2, 2, 0)");
        TestServer.update("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, LINENASSISTANT) values (4100031, 'D4PDA', 'D4 PDA', 4100031, 'Y')");
        // Same plant but LINENASSISTANT 'N', which gives status 3 in the refusal test.
        TestServer.update("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, LINENASSISTANT) values (4100032, 'D4RA', 'D4 route PDA', 4100031, 'N')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, CURRENCY_ID, LANGUAGE_ID) select 4100031, 4100031, 'D4 counted customer', 4100031, 4100031, LANGUAGE_ID from PLANT where PLANT_ID = 1");
        // Department number 3 and occupancy 12 come back as getDeptNumber and getOccupation.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, OCCUPANCY) values (4100031, 4100031, 3, 'D4 ward', 12)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (4100031, 4100031, 1, 'D4 cupboard', 'Y')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (4100031, 'D4LAP')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4100031, 'D4LS')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4100031, 'D4LF')");
        // Ordering method 1 comes back as order "N" on the product.
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "ORDERINGMETHOD) values (4100031, 4100031, 4100031, 4100031, 4100031, 1)");
        // Norm stock of 25 on day 2, the schedule's only count day, which the download reports as
        // 25.0.
        TestServer.update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (4100031, 4100031, 2, 25)");
        // counted on Tuesday (day 2) with the device
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (4100031, 'D4SC', 'D4 count', 4100031)");
        TestServer.update("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID) values (4100031, 4100031, 2)");
        TestServer.update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (4100031, 4100031, 4100031)");
        // Binds the schedule to the device code D4PDA, which is how the customer is found for that
        // device.
        TestServer.update("insert into STOCKCOUNTDEVICE (STOCKCOUNTDEVICE_ID, STOCKCOUNTSCHEDULE_ID, CODE) values (4100031, 4100031, 'D4PDA')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void downloadGivesTheCountedCustomersDownToTheirProducts() throws Exception {
        // Status 0 is success, and exactly one customer is expected for this device.
        LinenAssistantDownloadReturnParam download = deliveryMgr.linenAssistantDownload("D4LA", "D4PDA", "1");
        assertEquals(0, download.getStatusCode());
        assertEquals(1, download.getLinen().getCustomersArray().size());
        CustomerParam customer = (CustomerParam) download.getLinen().getCustomersArray().get(0);
        assertEquals(4100031, customer.getCustomerNumber());
        DayParam day = (DayParam) customer.getDaysArray().get(0);
        assertEquals(2, day.getDayID());
        RouteParam schedule = (RouteParam) day.getRoutesArray().get(0);
        assertEquals("D4SC", schedule.getRouteCode());
        DepartmentParam department = (DepartmentParam) schedule.getDepartments().get(0);
        assertEquals(3, department.getDeptNumber());
        assertEquals(12, department.getOccupation());
        ConsumptionPointParam point = (ConsumptionPointParam) department.getConsumptionPoints().get(0);
        ProductParam product = (ProductParam) point.getProducts().get(0);
        assertEquals("D4LAP", product.getCode());
        assertEquals(25.0, product.getNormStockQty(), 0.001);
        // ordering method 1: the product is not ordered with the count
        assertEquals("N", product.getOrder());
    }

    @Test
    public void unknownPlantOrDeviceOrDeviceNotSetUpIsRefused() throws Exception {
        // Unknown plant gives 1, unknown device code gives 2, and a device without the linen
        // assistant flag gives 3.
        assertEquals(1, deliveryMgr.linenAssistantDownload("D4XX", "D4PDA", "1").getStatusCode());
        assertEquals(2, deliveryMgr.linenAssistantDownload("D4LA", "D4NONE", "1").getStatusCode());
        assertEquals(3, deliveryMgr.linenAssistantDownload("D4LA", "D4RA", "1").getStatusCode());
    }
}
