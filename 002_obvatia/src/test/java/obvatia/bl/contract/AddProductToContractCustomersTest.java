package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the customers of a contract a contract product can still be added to: customers in the
 * contract today, with a delivery day, that have no product line of the contract product yet;
 * restricted to brands, only those whose brand the product is given in. Ids 9850070...
 */
public class AddProductToContractCustomersTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        String customer = "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Contract customer')";
        // Link ids are the customer id + 10, so customer 9850071 has link 9850081 and 9850075 has
        // link 9850085.
        String link = "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (?, 9850070, ?, DATE '2026-01-01', ?)";
        String day = "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE) values (?, 1, 1)";
        // 9850071 brand A, 9850072 no delivery day, 9850073 has a line of the product already,
        // 9850074 left the contract, 9850075 brand B
        for (long id = 9850071L; id <= 9850075L; id++) {
            TestServer.update(customer, id, id);
            // Customer 9850074's link ends mid 2026; the others run to 2099.
            TestServer.update(link, id + 10, id, java.sql.Date.valueOf(id == 9850074L ? "2026-06-30" : "2099-12-31"));
            if (id != 9850072L) {
                TestServer.update(day, id);
            }
        }
        // The line ties customer 9850073 to contract product 9850091 through CONTRACTPRODUCTPLPC.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID) values (9850090, 9850073)");
        TestServer.update("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (9850091, 9850090)");
        // Link 9850081 is in brand 9850092 and link 9850085 in brand 9850093; the product is given
        // only in 9850092.
        TestServer.update("insert into CONTRACTCUSTOMERBRAND (CONTRACTCUSTOMER_ID, CONTRACTBRAND_ID) values (9850081, 9850092)");
        TestServer.update("insert into CONTRACTCUSTOMERBRAND (CONTRACTCUSTOMER_ID, CONTRACTBRAND_ID) values (9850085, 9850093)");
        TestServer.update("insert into CONTRACTPRODUCTBRAND (CONTRACTPRODUCT_ID, CONTRACTBRAND_ID) values (9850091, 9850092)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static List<Long> customers(boolean restrictToBrands) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (ContractCustomer cc : mgr.getAvailableContractCustomersForAddingProduct(9850070L, 9850091L, restrictToBrands)) {
            ids.add(cc.getCustomer().getID());
            // Customers were inserted with their number equal to their id.
            assertEquals(cc.getCustomer().getID(), cc.getCustomer().getNumber());
        }
        return ids;
    }

    @Test
    public void onlyActiveDeliveredCustomersWithoutTheProduct() throws Exception {
        assertEquals(Arrays.asList(9850071L, 9850075L), customers(false));
        assertEquals("only the customer of a brand of the product", Arrays.asList(9850071L), customers(true));
    }
}
