/*
 * Drives a wearer's garment replacement and size change end to end through the remote bridge.
 * Setup inserts a system user, a workstation, a customer with grade and currency, a product in
 * sizes M and L, a wearer and, if plant 1 lacks one, a replacement flag. It then logs in over the
 * bridge and keeps a garment manager proxy bound to that session. Each test builds its own
 * employment and inventory line with employment(id), passes ReplacementRenewal selections to
 * replace(...) and checks the stored rows with values(...). removeFlag deletes automatic flag
 * 7200001, the one setup creates when no other exists.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.UserSession;
import obvatia.callback.CallbackObject;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: the check point scan's replacement of a wearer's garment and the size change of a wearer
 * inventory line, through the garment manager (remote bridge, logged-in session) as the client
 * calls it, run by ReplacementRenewalProcedure; ids 72000xx.
 */
public class ReplacementRenewalTest {

    /**
     * Remote proxy of the garment manager; every call carries the UUID of the session logged in
     * during startServer.
     */
    private static IGarmentMgr mgr;
    /**
     * Flag id the assertions look for on UNIQUEITEMFLAG: the lowest existing event-4 flag of plant
     * 1, or 7200001 when setup had to make one.
     */
    private static long replacementFlagID;

    @AfterClass
    public static void removeFlag() throws Exception {
        // a replacement flag made here is taken away again: other tests make their own
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("delete from AUTOMATICFLAG where AUTOMATICFLAG_ID = 7200001");
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The port that start returns is where the remote bridge below connects.
        int port = TestServer.start();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // The password is stored as the SHA256 hash of the user id and "pw-rr", marked
            // 'SHA256', so the login below with "pw-rr" can be checked against it.
            st.executeUpdate("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (7200001, 'RRUSER', 'RRUSER', 'Replacement user', '"
                    + ABSEncryptionSHA256.hash(7200001L, "pw-rr") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)");
            // Workstation RR-WS of business unit 1, the one named at login.
            st.executeUpdate("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (7200001, 'RR-WS', 'Replacement station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            // The grade is inserted by id only; code and priority are set by the separate update
            // that follows.
            st.executeUpdate("insert into QUALITYGRADE (QUALITYGRADE_ID) values (7200001)");
            st.executeUpdate("update QUALITYGRADE set CODE = 'RRG', PRIORITY = 72 where QUALITYGRADE_ID = 7200001");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (7200001, 7200001, 'Replacement test')");
            st.executeUpdate("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (7200001, 'R72', 2)");
            // The customer's grade 7200001 is the REQUESTEDGRADE_ID the first test expects on its
            // work order line.
            st.executeUpdate("update CUSTOMER set QUALITYGRADE_ID = 7200001, CURRENCY_ID = 7200001 where CUSTOMER_ID = 7200001");
            // Reason code 7200001, which replace passes on every call.
            st.executeUpdate("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, GARMENTREASON) values (7200001, 'RRREP', 6, 'Y')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (7200001, 'RR1', 1)");
            // Size 7200001 is M and 7200002 is L; the size change test moves a line from M to L.
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7200001, 'M'), (7200002, 'L')");
            st.executeUpdate("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (7200001, 7200001, 'RR1')");
            st.executeUpdate("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (7200001, 7200001, 'M'), (7200002, 7200002, 'L')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID) values (7200001)");
            st.executeUpdate("insert into ORDERPRIORITY (ORDERPRIORITY_ID) values (7200001)");
            // Every employment made by employment(id) belongs to this wearer of customer 7200001.
            st.executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (7200001, 7200001, 1)");
            // the replacement flag: the automatic flag (event 4) of plant 1, another test's when it has one
            try (ResultSet rs = st.executeQuery("select min(FLAG_ID) from AUTOMATICFLAG where EVENTTYPE_ID = 4 and PLANT_ID = 1")) {
                // min over no rows still returns one row holding SQL null; getLong turns that into
                // 0, which the check below treats as no flag found.
                rs.next();
                replacementFlagID = rs.getLong(1);
            }
            if (replacementFlagID <= 0) {
                // No flag exists yet, so a flag and an event-4 automatic flag for plant 1 are made
                // with id 7200001, which removeFlag deletes afterwards.
                replacementFlagID = 7200001;
                st.executeUpdate("insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (7200001, 'RRF', 1, 'Y')");
                st.executeUpdate("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENTTYPE_ID, FLAG_ID, PLANT_ID) values (7200001, 4, 7200001, 1)");
            }
        }
        // Bridge to the test server on localhost at the port returned by start.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login goes through an IAppServerMgr proxy that has no session UUID yet; the returned
        // session supplies the UUID for mgr.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("RRUSER", "pw-rr", false, "RR-WS", "127.0.0.1", 0, null, false);
        // From here every manager call runs as RRUSER on workstation RR-WS.
        mgr = proxy(bridge, IGarmentMgr.class, session.getSessionUUID());
    }

    /** Wearer employment id of wearer 7200001 with one inventory line (id = employment id) of product 7200001 size M, 2 maximum, 2 in circulation. */
    private static WearerEmployment employment(long id) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // The sequence number is id % 100, for example 11 for 7200011; the object below gets
            // the same value so row and object agree.
            st.executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (" + id + ", 7200001, " + (id % 100) + ")");
            st.executeUpdate("insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEARERNUMBER) values (" + id + ", 1)");
            // The inventory line has the same id as the employment and runs from 2026-01-01 to
            // 2099-12-31 with 2 maximum and 2 in circulation. The first test expects the end date
            // to stay unchanged.
            st.executeUpdate("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY,"
                    + " CIRCINVENTORY, DATEACTIVE, DATEINACTIVE) values (" + id + ", " + id + ", 7200001, 7200001, 7200001, 2, 2, DATE '2026-01-01', DATE '2099-12-31')");
        }
        // The object is built by hand rather than loaded: it holds only the id, a wearer carrying
        // its customer, and the sequence number.
        WearerEmployment we = new WearerEmployment(id);
        Wearer wearer = new Wearer(7200001L);
        wearer.setCustomer(new Customer(7200001L));
        we.setWearer(wearer);
        we.setSequenceNumber((short) (id % 100));
        return we;
    }

    /**
     * The reason code, the reference RR-REF and the two dates 2026-12-01 and 2026-12-03 (in
     * milliseconds) are fixed. The tests expect the second date as the work order's NEEDEDDATE.
     * test and activateFlag are passed through unchanged.
     */
    private static ArrayList replace(ArrayList selections, boolean test, int activateFlag) throws Exception {
        ReasonCode reason = new ReasonCode(7200001L);
        return mgr.replacementRenewal(new CallbackObject("rr"), 7200001L, selections, test, "RR-REF", Date.valueOf("2026-12-01").getTime(),
                Date.valueOf("2026-12-03").getTime(), reason, 0, false, false, activateFlag, "replaced", false, "CheckPointScan",
                -1L, false, 7200001L, -1L, null);
    }

    /** The check point scan replaces one scanned garment: one work order of the wearer for one garment of the same line. */
    @Test
    public void checkPointScanReplacesTheScannedGarment() throws Exception {
        WearerEmployment we = employment(7200011);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID) values (7200011, 'RR7200011', 7200001, 7200001)");
            st.executeUpdate("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (7200011, 7200011, 7200011)");
        }
        ReplacementRenewal rr = new ReplacementRenewal();
        rr.setWearerEmployment(we);
        rr.setEmploymentNr(we.getSequenceNumber());
        rr.setProduct(new Product(7200001L));
        rr.setSize(new SizeDefinition(7200001L));
        rr.setFinishingMethod(new FinishingMethod(7200001L));
        rr.setStartDate(Date.valueOf("2026-12-01"));
        rr.setWearerInventoryId(7200011);
        rr.addUniqueID(7200011);
        ArrayList selections = new ArrayList();
        selections.add(rr);

        // activateFlag 1: the replacement flag is expected to start today rather than at the
        // maximum date.
        ArrayList workOrders = replace(selections, false, 1);

        assertEquals(1, workOrders.size());
        long woID = ((WorkOrder) workOrders.get(0)).getID();
        // One work order for employment link 7200011, marked as a replacement, with flag setting
        // 1, the reference and the needed date 2026-12-03.
        assertEquals("7200011 Y 1 RR-REF 2026-12-03 ", values("select WEAREREMPLOYMENT_LINK_ID || ' ' || REPLACEMENT || ' ' || ACTIVATEREPLACEMENTFLAG || ' ' || REFERENCENUMBER"
                + " || ' ' || TO_CHAR(NEEDEDDATE, 'YYYY-MM-DD') from WORKORDER where WORKORDER_ID = " + woID));
        // The line orders one garment, and both its old and its phase-in inventory line are
        // 7200011: the garment is replaced within the same line.
        assertEquals("7200001 7200001 1 7200011 7200011 7200001 ", values("select PRODUCT_LINK_ID || ' ' || SIZEDEFINITION_LINK_ID || ' ' || QUANTITYORDERED || ' ' || OLDWEARERINVENTORY_ID"
                + " || ' ' || PHASEINWEARERINVENTORY_ID || ' ' || REQUESTEDGRADE_ID from WORKORDERLINE where WORKORDER_ID = " + woID));
        // the garment waits for the line with the replacement flag active at once; its line stays and counts it as to be returned
        assertEquals(values("select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = " + woID), values("select REPLACEMENTWORKORDERLINE_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 7200011"));
        // Exactly one flag row for the garment, starting on the current date, because the flag was
        // activated.
        assertEquals("1 ", values("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 7200011 and FLAG_ID = " + replacementFlagID + " and STARTDATE = CURRENT_DATE"));
        assertEquals("2099-12-31 1 1 ", values("select TO_CHAR(DATEINACTIVE, 'YYYY-MM-DD') || ' ' || QTYTOBERETURNEDREPLACEMENT || ' ' || (select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 7200011)"
                + " from WEARERINVENTORY where WEARERINVENTORY_ID = 7200011"));
    }

    /**
     * A size change names product and size only (as the PDA import, route transactions and the web
     * service do): a test run returns the work order it would make and stores nothing; the real run
     * ends the old line the day before the destination start and starts the new one.
     */
    @Test
    public void sizeChangeRenewsTheLineAndATestRunStoresNothing() throws Exception {
        // Employment 7200021 with no unique items: the size change names only product and sizes.
        WearerEmployment we = employment(7200021);
        ReplacementRenewal rr = new ReplacementRenewal();
        rr.setWearerEmployment(we);
        rr.setProduct(new Product(7200001L));
        rr.setSize(new SizeDefinition(7200001L));
        rr.setDestProduct(new Product(7200001L));
        rr.setDestSize(new SizeDefinition(7200002L));
        // The destination maximum of 3 becomes the quantity ordered on the work order line.
        rr.setDestMaxInventory(3);
        rr.setDestChangesPerWeek(2);
        rr.setDestStartDate(Date.valueOf("2026-12-05"));
        ArrayList selections = new ArrayList();
        selections.add(rr);

        // Test run: the work order comes back in memory only, checked against the database just
        // below.
        ArrayList wouldBe = replace(selections, true, 1);
        assertEquals(1, wouldBe.size());
        WorkOrderLine line = ((WorkOrder) wouldBe.get(0)).getAllWorkOrderLines().get(0);
        assertEquals(3, line.getQuantityOrdered());
        assertEquals(7200002L, line.getSizeDefinition().getID());
        // The subquery counts work orders of the employment link (0) and the outer count the
        // inventory lines (still 1), giving "0 1 ".
        assertEquals("0 1 ", values("select (select count(*) from WORKORDER where WEAREREMPLOYMENT_LINK_ID = 7200021) || ' ' || count(*)"
                + " from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 7200021"));

        // The price is set only for the real run; it is expected on the new line's WEARERINVPRICE
        // row as 12.5.
        WearerInvPrice price = new WearerInvPrice();
        price.setPrice(12.5);
        rr.setDestPrice(price);
        long woID = ((WorkOrder) replace(selections, false, 1).get(0)).getID();
        // The old line now ends on 2026-12-04, one day before the destination start date of
        // 2026-12-05.
        assertEquals("2026-12-04 ", values("select TO_CHAR(DATEINACTIVE, 'YYYY-MM-DD') from WEARERINVENTORY where WEARERINVENTORY_ID = 7200021"));
        // Besides size, start, maximum and changes per week, the new line gets finishing method
        // 7200001, which the selection never set, so it is taken from the old line. The left join
        // keeps the row even if it has no price.
        assertEquals("7200002 2026-12-05 3 2 7200001 12.5 ", values("select WI.SIZEDEFINITION_ID || ' ' || TO_CHAR(WI.DATEACTIVE, 'YYYY-MM-DD') || ' ' || WI.MAXINVENTORY"
                + " || ' ' || WI.CHANGESPERWEEK || ' ' || WI.FINISHINGMETHOD_ID || ' ' || P.PRICE from WEARERINVENTORY WI left join WEARERINVPRICE P"
                + " on P.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID where WI.WEAREREMPLOYMENT_ID = 7200021 and WI.WEARERINVENTORY_ID <> 7200021"));
        assertEquals("7200002 3 7200021 ", values("select L.SIZEDEFINITION_LINK_ID || ' ' || L.QUANTITYORDERED || ' ' || L.OLDWEARERINVENTORY_ID"
                + " from WORKORDERLINE L, WEARERINVENTORY N where L.WORKORDER_ID = " + woID + " and N.WEARERINVENTORY_ID = L.PHASEINWEARERINVENTORY_ID"
                + " and N.SIZEDEFINITION_ID = 7200002"));
    }

    /**
     * An empty selection and a selection without wearer employment make no work order; garments
     * replaced without activating the replacement flag (setting 0) get the flag from the maximum
     * date on (kept on the work order for its cancellation), and a later replacement of the same
     * employment joins its open work order.
     */
    @Test
    public void noWorkOrderWithoutSelectionAndTheFlagWaitsUnlessActivated() throws Exception {
        // An empty selection list gives an empty result.
        assertTrue(replace(new ArrayList(), false, 1).isEmpty());
        ReplacementRenewal noEmployment = new ReplacementRenewal();
        noEmployment.setProduct(new Product(7200001L));
        noEmployment.setSize(new SizeDefinition(7200001L));
        noEmployment.addUniqueID(7200031);
        ArrayList selections = new ArrayList();
        selections.add(noEmployment);
        // A selection without a wearer employment also gives no work order, even though it names a
        // garment.
        assertTrue(replace(selections, false, 1).isEmpty());

        WearerEmployment we = employment(7200031);
        long woID = 0;
        // Two garments on the same inventory line, each replaced by its own call.
        for (long item = 7200031; item <= 7200032; item++) {
            try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
                st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID) values (" + item + ", 'RR" + item + "', 7200001, 7200001)");
                st.executeUpdate("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (" + item + ", 7200031, 7200031)");
            }
            ReplacementRenewal rr = new ReplacementRenewal();
            rr.setWearerEmployment(we);
            rr.setProduct(new Product(7200001L));
            rr.setSize(new SizeDefinition(7200001L));
            rr.addUniqueID(item);
            // Overwrites slot 0, the selection without an employment, so each call passes exactly
            // one selection.
            selections.set(0, rr);
            // activateFlag 0. woID ends up with the second call's work order, which the asserts
            // below show is the same order as the first.
            woID = ((WorkOrder) replace(selections, false, 0).get(0)).getID();
        }
        // the second garment joins the open work order of the first; the finishing method comes from the wearer inventory line
        assertEquals("0 ", values("select ACTIVATEREPLACEMENTFLAG from WORKORDER where WEAREREMPLOYMENT_LINK_ID = 7200031"));
        assertEquals("7200001 7200031 7200001 7200031 ", values("select FINISHINGMETHOD_ID || ' ' || OLDWEARERINVENTORY_ID from WORKORDERLINE where WORKORDER_ID = " + woID));
        // distinct collapses both garments' flag rows to one, so both flags start at the maximum
        // date.
        assertEquals(ABSUtil.getABSMaxDate() + " ", values("select distinct TO_CHAR(STARTDATE, 'YYYY-MM-DD') from UNIQUEITEMFLAG where UNIQUEITEM_ID in (7200031, 7200032)"
                + " and FLAG_ID = " + replacementFlagID));
    }

    /**
     * Only the first column of each row is kept, followed by a blank; a query with no rows gives
     * an empty string.
     */
    private static String values(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Dynamic proxy implementing only the given interface. RemoteBridgeProxy gets the bridge's
     * invoke as the call path and the session UUID, which is null for the login call.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
