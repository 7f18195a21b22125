package obvatia.bl.contract;

import static obvatia.bl.contract.ContractBrandTest.count;
import static obvatia.bl.contract.ContractBrandTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import java.lang.reflect.Proxy;

import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 customer prices beside the price lists: the weight discounts of a customer's weighing
 * category (soil or clean weight, by the category's invoice method) and the cost report prices of
 * a product list line. Through the contract manager as a client calls it (remote bridge, logged-in
 * session). Ids 4303000...
 */
public class CustomerWeightDiscountTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server's port is what the bridge connects to below.
        int port = TestServer.start();
        // The password column holds the SHA256 hash that ABSEncryptionSHA256 makes from the user
        // id 4303091 and "pw-c4", which is the password the login gives.
        sql("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN, "
                + "CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (4303091, 'C4PRICES', 'C4PRICES', 'C4 price user', '"
                + ABSEncryptionSHA256.hash(4303091L, "pw-c4") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                        + "values (4303092, 'C4-WS', 'C4 station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy has no session UUID because no session exists yet; the UserSession it
        // returns supplies the UUID for the manager proxy.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("C4PRICES", "pw-c4", false, "C4-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IContractMgr.class, session.getSessionUUID());
        sql("insert into CUSTOMERCOSTREPORTPRICE (CUSTOMERCOSTREPORTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE) values (4303011, 4303001, 1.1, DATE '2024-01-01')",
                "insert into CUSTOMERCOSTREPORTPRICE (CUSTOMERCOSTREPORTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE) values (4303012, 4303001, 1.3, DATE '2025-01-01')",
                "insert into CUSTOMERCOSTREPORTPRICE (CUSTOMERCOSTREPORTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE) values (4303013, 4303002, 9, DATE '2024-01-01')");
    }

    /**
     * Builds a java.lang.reflect.Proxy that implements only the given interface and hands every
     * call to RemoteBridgeProxy with the bridge's invoke and the session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    private static WeighingCategoryPerCustomer category(long id, int invoiceMethod) {
        WeighingCategoryPerCustomer wcpc = new WeighingCategoryPerCustomer(id);
        wcpc.setInvoiceMethod(invoiceMethod);
        return wcpc;
    }

    /**
     * Each discount starts on 2026-01-01 and carries flag 'I', so the save inserts it.
     */
    private static CustomerWeightDiscount discount(WeighingCategoryPerCustomer wcpc, boolean soil, double value) {
        CustomerWeightDiscount d = new CustomerWeightDiscount();
        d.setWeighingCategPercustomer(wcpc);
        d.setSoil(soil);
        d.setDiscount(value);
        d.setStartDate(Date.valueOf("2026-01-01"));
        d.setDbFlag('I');
        return d;
    }

    @Test
    public void weightDiscountsAreSavedAndListedForTheCategorysWeight() throws Exception {
        // invoice method 2 charges the soil weight, 3 the clean weight
        WeighingCategoryPerCustomer soil = category(4303021L, 2);
        WeighingCategoryPerCustomer clean = category(4303021L, 3);
        // Two discounts are inserted: the soil one at 5 and the clean one at 7.
        mgr.saveAllCustomerDiscounts(5, new ArrayList<CustomerWeightDiscount>(Arrays.asList(discount(soil, true, 5), discount(soil, false, 7))));
        // The list comes back raw, so its elements are cast to CustomerWeightDiscount.
        ArrayList soilDiscounts = mgr.getAllCustomerDiscounts(5, soil);
        assertEquals(1, soilDiscounts.size());
        CustomerWeightDiscount d = (CustomerWeightDiscount) soilDiscounts.get(0);
        assertEquals(5, d.getDiscount(), 0.0001);
        // The creation user is the logged-in user 4303091, which shows the save ran under the
        // bridge session.
        assertEquals(4303091L, d.getCreationUserID());
        assertEquals(7, ((CustomerWeightDiscount) mgr.getAllCustomerDiscounts(5, clean).get(0)).getDiscount(), 0.0001);

        // changed and removed by their flags; other flags leave a discount alone
        d.setDiscount(6);
        d.setSoil(true);
        // Flag 'U' makes the save change the stored soil discount from 5 to 6.
        d.setDbFlag('U');
        CustomerWeightDiscount cleanDiscount = (CustomerWeightDiscount) mgr.getAllCustomerDiscounts(5, clean).get(0);
        // The clean discount is fetched again so that its stored identity is the one flagged 'D'
        // for removal.
        cleanDiscount.setDbFlag('D');
        CustomerWeightDiscount untouched = discount(soil, true, 99);
        // A blank flag makes the save skip this discount, so it is never inserted.
        untouched.setDbFlag(' ');
        mgr.saveAllCustomerDiscounts(5, new ArrayList<CustomerWeightDiscount>(Arrays.asList(d, cleanDiscount, untouched)));
        assertEquals(6, ((CustomerWeightDiscount) mgr.getAllCustomerDiscounts(5, soil).get(0)).getDiscount(), 0.0001);
        assertEquals(0, mgr.getAllCustomerDiscounts(5, clean).size());
        // Only the updated soil discount remains: the clean one was deleted and the blank-flagged
        // one was never added.
        assertEquals(1L, count("select count(*) from CUSTOMERWEIGHTDISCOUNT where WEIGHINGCATEGPERCUSTOMER_ID = 4303021"));
    }

    @Test
    public void costReportPriceIsTheOneStartedLastOnTheDate() throws Exception {
        assertEquals(1.3, mgr.getActualPriceForPLPC(4303001L, ABSUtil.fromDateToLong(Date.valueOf("2025-06-01"))).getPrice(), 0.0001);
        assertEquals(1.1, mgr.getActualPriceForPLPC(4303001L, ABSUtil.fromDateToLong(Date.valueOf("2024-12-31"))).getPrice(), 0.0001);
        assertNull(mgr.getActualPriceForPLPC(4303001L, ABSUtil.fromDateToLong(Date.valueOf("2023-12-31"))));
        assertNull(mgr.getActualPriceForPLPC(4303003L, ABSUtil.fromDateToLong(Date.valueOf("2025-06-01"))));
    }
}
