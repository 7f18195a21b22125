package obvatia.bl.uhf;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.TreeSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.DTONumber;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G26: the customer choice of the UHF monitor lists each customer with items in the buffers of
 * the plant once, as "name (number)"; the monitor's filter narrows it by product and size
 * together, by product alone, or by product group; a size without a product does not filter.
 * Ids 9790301...
 */
public class ProcessBufferCustomerFilterTest {

    private static final long PLANT = 9790301L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Every call below runs in the server session, which stays open until the class ends.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 'GAR13U', 'Gar13 UHF plant', 1, 'Y',"
                + " 1, CURRENT_TIMESTAMP)", PLANT);
        // Customers 9790301 to 9790303 are named by their offset, e.g. 9790303 gives 'A' + 2 =
        // 'C'; each is its own master account.
        for (long c = 9790301L; c <= 9790303L; c++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, ?, 1, ?)", c, c,
                    "Gar13 " + (char) ('A' + c - 9790301L), c);
        }
        // Product 9790301 lies in group 9790301 and product 9790302 in group 9790302, so group
        // 9790302 alone selects only customer C.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (9790301, 'GAR13U1', 9790301), (9790302, 'GAR13U2', 9790302)");
        // customer A twice with product 1 size 1, B with product 1 size 2, C with product 2 size 1
        stay(9790301L, PLANT, 9790301L, 9790301L, 9790301L);
        // Same customer, product and size as the row before: the list must still show A once.
        stay(9790302L, PLANT, 9790301L, 9790301L, 9790301L);
        stay(9790303L, PLANT, 9790302L, 9790301L, 9790302L);
        stay(9790304L, PLANT, 9790303L, 9790302L, 9790301L);
        // an item of the customer in another plant does not count
        stay(9790305L, 1L, 9790302L, 9790302L, 9790301L);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void stay(long id, long plant, long customer, long product, long size) throws Exception {
        TestServer.update("insert into UNIQUEITEMBUFFERINFO (UNIQUEITEMBUFFERINFO_ID, UNIQUEITEM_LINK_ID, PLANT_ID, RELATEDCUSTOMER_LINK_ID, PRODUCT_LINK_ID,"
                + " SIZEDEFINITION_LINK_ID, ENTRYTIMESTAMP) values (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", id, id, plant, customer, product, size);
    }

    private static String customers(long product, long size, long group) throws Exception {
        FilterOptionsMonitorSelectionDTO filter = new FilterOptionsMonitorSelectionDTO();
        filter.setProductID(product);
        filter.setSizeDefinitionID(size);
        filter.setProductGroupID(group);
        // The service is called directly, so it gets the transaction itself.
        List<DTONumber> list = TestServer.inTransaction(() -> Main.getBean(UhfService.class).findAllCustomersForProcessBuffer(PLANT, filter));
        // The TreeSet sorts the names and drops duplicates; comparing its size with the list size
        // shows the service returned no customer twice.
        TreeSet<String> names = new TreeSet<String>();
        for (DTONumber customer : list) {
            names.add(customer.getName());
        }
        assertEquals("each customer once", names.size(), list.size());
        return names.toString();
    }

    @Test
    public void customersOfThePlantAreListedOnceByTheNarrowestFilter() throws Exception {
        // Zero in every field means no filter; the item in plant 1 is still left out.
        assertEquals("[Gar13 A (9790301), Gar13 B (9790302), Gar13 C (9790303)]", customers(0, 0, 0));
        // Group 9790302 alone would give C, so product and size win over the group.
        assertEquals("product and size", "[Gar13 B (9790302)]", customers(9790301L, 9790302L, 9790302L));
        // Group 9790302 would give C, but with a product given the group is ignored.
        assertEquals("product alone, before the group", "[Gar13 A (9790301), Gar13 B (9790302)]", customers(9790301L, 0, 9790302L));
        assertEquals("product group", "[Gar13 C (9790303)]", customers(0, 0, 9790302L));
        assertEquals("a size without product is no filter", "[Gar13 A (9790301), Gar13 B (9790302), Gar13 C (9790303)]", customers(0, 9790302L, 0));
    }
}
