/*
 * Runs the client's scan procedure beans against the test server's database and checks the rows,
 * print files and log files they leave behind. The static setup starts the server, inserts a
 * workstation, and builds a dummy session for business unit 1 with its plant loaded. It then keeps
 * that session open as the nested session for every test, and `endSession` closes it again. Each
 * test inserts its own rows through `exec`, calls one bean inside `TestServer.inTransaction`, and
 * reads results back with `value`, which returns the first column as a string. Rows are never
 * deleted, so every test uses ids and codes no other test uses.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.ABSFolders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23: scan procedures the client hands to their method-object beans (stack labels, end date of the
 * full rent, make unique, ...), run in a session of business unit 1 at a workstation of its own, each
 * call in a transaction of its own. Ids 67000xx, codes G23*.
 */
public class ScanProcedureJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started before anything else, because every insert below and both JDBC helpers reach the
        // database through `TestServer`.
        TestServer.start();
        // Workstation 6700001 must exist before the session names it; its `CURRENTBATCHNO` is read
        // back by the stack label test.
        exec("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (6700001, 'G23-WS', 'G23 station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        // Created without a user; it only becomes usable once the business unit and workstation
        // are set on it further down.
        Session session = AppServer.getInstance().createDummySession(null);
        BusinessUnit bu = new BusinessUnit(1L);
        // The business unit and plant are loaded under the server session, which is nested only
        // for this load and ended before the dummy session is pushed.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The lambda returns null only because `inTransaction` takes a value-returning block.
        TestServer.inTransaction(() -> {
            Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
            obvatia.bl.plant.Plant plant = new obvatia.bl.plant.Plant(1L);
            Main.getBean(obvatia.dal.plant.IPDPlant.class).loadInfo(plant);
            bu.setPlant(plant);
            return null;
        });
        AppServer.endNestedSession();
        session.setBusinessUnit(bu);
        // The workstation gets only an id and a code; the code `G23-WS` is what the make-unique
        // scan stores as `SCANSTATION` and what the bundle sticker file name is matched against.
        Workstation ws = new Workstation(6700001L);
        ws.setCode("G23-WS");
        session.setWorkstation(ws);
        // Left open for the whole class; the matching end is in `endSession`, so no test may end
        // or replace it.
        AppServer.startNestedSession(session);
        // The end-date test reads its log files from this folder, so it is made up front; `mkdirs`
        // does nothing if it already exists.
        new File(ABSFolders.getInstance().getLogFolder(), "processes").mkdirs();
        // Shared base rows: the customer points at currency 6700001 and at itself as master
        // account, and wearer 6700001 works through employment 6700001 at distribution point
        // 6700001, which `nonPoolItem` and the make-unique test rely on.
        exec("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (6700001, 'G23', 'G23 test', 2, 2, 0)",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (6700001, 6700001, 'G23 customer', 6700001, 1, 6700001)",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (6700001, 'G23P', 'Y')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6700001, 'G23M')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (6700001, 'G23F')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID) values (6700001)",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (6700001, 6700001, 23, 'G23 wearer', 'N')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (6700001, 6700001, 1, 6700001)");
    }

    @AfterClass
    public static void endSession() {
        // Pops the nested session opened at the end of `startServer`; the server session nested
        // there was already ended.
        AppServer.endNestedSession();
    }

    /**
     * Runs the statements in the given order over one connection and statement, both closed on
     * exit; a failing statement throws `SQLException` and the ones after it are not run.
     */
    static void exec(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Returns only the first column of the first row, as a string, or null when there is no row;
     * this is why counts are compared with "0" and "1".
     */
    static String value(String sql) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A non-pool item of the test wearer, first issued and last issued on the dates. */
    private static void nonPoolItem(long id, String primaryID, String firstIssue, String lastIssue) throws Exception {
        // Same as the full overload with the item not customer owned ("N").
        nonPoolItem(id, primaryID, firstIssue, lastIssue, "N");
    }

    /**
     * Inserts three rows that share the id: a non-pool item (`POOLITEM` 0) of customer 6700001,
     * its link to employment 6700001 with garment sequence 1, and fixed info. The full-rent end
     * date starts at 2099-12-31, so any other value proves a procedure changed it. Dates are
     * pasted into DATE literals and must be in YYYY-MM-DD form.
     */
    private static void nonPoolItem(long id, String primaryID, String firstIssue, String lastIssue, String customerOwned) throws Exception {
        exec("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, POOLITEM, CUSTOMEROWNED)"
                + " values (" + id + ", '" + primaryID + "', 1, 6700001, 6700001, 6700001, 6700001, 0, '" + customerOwned + "')",
                "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, GARMENTSEQUENCENUMBER) values (" + id + ", 6700001, 1)",
                "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, FIRSTISSUEDATE, LASTISSUEDATE, ENDDATEFULLRENT, NUMBEROFISSUES) values (" + id + ", DATE '"
                        + firstIssue + "', DATE '" + lastIssue + "', DATE '2099-12-31', 1)");
    }

    @Test
    public void newStackLabelIsGivenToTheWorkstation() throws Exception {
        // Package type 4 with length 6 drives the label format. The sequence name is built from
        // business unit 1's code plus "_4" and starts at 6701; "if not exists" leaves an existing
        // sequence as it is.
        exec("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, GENERATEIDCODES) values (6700001, 1, 4, 6, 'Y')",
                "create sequence if not exists SEQ_UNIQUEITEM_" + value("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = 1") + "_4 start with 6701");
        String label = TestServer.inTransaction(() -> Main.getBean(StackCheckProcesses.class).getNewStackLabel());
        // the next number of the business unit's stack label sequence, left padded to the configured length
        assertEquals("006701", label);
        // The workstation keeps the unpadded number it was last given: 6701 for label "006701".
        assertEquals("6701", value("select CURRENTBATCHNO from WORKSTATION where WORKSTATION_ID = 6700001"));
        // A second call takes the next sequence value, 6702, padded to six digits in the same way.
        assertEquals("006702", TestServer.inTransaction(() -> Main.getBean(StackCheckProcesses.class).getNewStackLabel()));
    }

    @Test
    public void endDateOfTheFullRentIsRecalculatedWithTheScheme() throws Exception {
        // Scheme 6700001 with ten calculation weeks is the one passed as the last argument below.
        exec("insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONWEEKS) values (6700001, 'G23R', 10)");
        // First issued 2026-01-05, inside the 2026 range; adding 10 weeks (70 days) gives 26 days
        // to Jan 31, 28 in February, and lands on 2026-03-16.
        nonPoolItem(6700011, "G23-0011", "2026-01-05", "2026-06-01");
        // last issued before the date range: left as it is
        nonPoolItem(6700012, "G23-0012", "2025-01-06", "2025-02-03");
        TestServer.inTransaction(() -> {
            // The date range is 2026-01-01 to 2026-12-31, false is the flag the test-run test sets
            // to true, and the final 6700001 is the scheme id.
            Main.getBean(RecalculateEndDateForRentProcedures.class).doRecalculate(null, 6700001, 6700001, "G23P", "G23P", null, null,
                    java.sql.Date.valueOf("2026-01-01"), java.sql.Date.valueOf("2026-12-31"), false, 6700001);
            return null;
        });
        // first issue date plus the scheme's ten weeks
        assertEquals("2026-03-16", value("select to_char(ENDDATEFULLRENT, 'YYYY-MM-DD') from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = 6700011"));
        // Item 6700012 still holds the 2099-12-31 value set by `nonPoolItem`.
        assertEquals("2099-12-31", value("select to_char(ENDDATEFULLRENT, 'YYYY-MM-DD') from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = 6700012"));
        // Every log file whose name starts with this prefix is read, including files from other
        // runs in the folder. The checks therefore only test for the presence of G23-0011 and the
        // absence of G23-0012.
        File[] logs = new File(ABSFolders.getInstance().getLogFolder(), "processes").listFiles((d, n) -> n.startsWith("RecalculateEndDateForRent"));
        String log = "";
        for (File f : logs) {
            log += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        // The whole log text is the failure message, so a failing run shows what was written.
        assertTrue(log, log.contains("G23-0011") && log.contains("2026-03-16") && !log.contains("G23-0012"));
    }

    @Test
    public void testRunOfTheEndDateRecalculationChangesNothing() throws Exception {
        // Scheme 9600001 and item 9600011 lie outside the 67000xx ids and use 2027 dates, so this
        // run cannot touch the rows of the other end-date test.
        exec("insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONWEEKS) values (9600001, 'G23T', 10)");
        nonPoolItem(9600011, "G23-9600011", "2027-01-04", "2027-03-01");
        TestServer.inTransaction(() -> {
            // Same call as the other test except the flag is true and the scheme is 9600001.
            Main.getBean(RecalculateEndDateForRentProcedures.class).doRecalculate(null, 6700001, 6700001, "G23P", "G23P", null, null,
                    java.sql.Date.valueOf("2027-01-01"), java.sql.Date.valueOf("2027-12-31"), true, 9600001);
            return null;
        });
        // The date is still the 2099-12-31 value from `nonPoolItem`, so nothing was written.
        assertEquals("2099-12-31", value("select to_char(ENDDATEFULLRENT, 'YYYY-MM-DD') from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = 9600011"));
    }

    @Test
    public void itemOfAWearerIsMadeUnique() throws Exception {
        // The new product names supplier 6700001, whose id the fixed info is checked for. The
        // label layout becomes the customer's code label, and the non-unique item has sequence
        // number 2, issue date 2026-05-04 and flag 6700001 starting 2026-05-11.
        exec("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, CURRENCY_ID) values (6700001, 6701, 'G23 supplier', 6700001)",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, SUPPLIER_ID) values (6700002, 'G23U', 'Y', 6700001)",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (6700001, 6700001, 6700002, 6700001, 6700001)",
                "insert into LABELLAYOUT (LABELLAYOUT_ID, CODE) values (6700001, 'G23L')",
                "update CUSTOMER set CODELABELLAYOUT_ID = 6700001 where CUSTOMER_ID = 6700001",
                "insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (6700001, 'G23FL', 1, 'Y')",
                "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, CUSTOMER_ID, SEQUENCENUMBER, ISSUEDATE, FLAG_ID, FLAGSTARTDATE)"
                        + " values (6700001, 6700001, 6700001, 2, DATE '2026-05-04', 6700001, DATE '2026-05-11')");
        // The returned item is cast to the non-pool type; a pool item would make the cast throw.
        UniqueItemNonPool ui = (UniqueItemNonPool) TestServer.inTransaction(() -> {
            // the non-unique item as the client holds it: its wearer inventory line with employment and product
            obvatia.bl.garment.WearerInventory wi = new obvatia.bl.garment.WearerInventory(6700001L);
            // The wearer inventory is loaded first; the employment and product objects its getters
            // return are then filled by their own beans.
            Main.getBean(obvatia.dal.garment.IPDWearerInventory.class).loadInfo(wi);
            Main.getBean(obvatia.dal.garment.IPDWearerEmployment.class).loadInfo(wi.getWearerEmployment());
            Main.getBean(obvatia.dal.product.IPDProduct.class).loadInfo(wi.getProduct());
            // The non-unique item is loaded, then given the fully loaded wearer inventory in place
            // of the one it carried.
            NonUniqueItem nui = new NonUniqueItem(6700001L);
            Main.getBean(obvatia.dal.scan.IPDNonUniqueItem.class).loadInfo(nui);
            nui.setWearerInventory(wi);
            // The customer object carries only its id; "G23-MU-1" is the new primary id checked
            // below.
            return Main.getBean(MakeUniqueProcedure.class).makeUnique(null, new obvatia.bl.customer.Customer(6700001L), "G23-MU-1", false, true, nui, null);
        });
        long id = ui.getID();
        assertEquals("G23-MU-1", ui.getPrimaryID());
        // the code label of the customer is printed for the new item (the wearer has no function of its own)
        assertEquals(6700001, ui.getCodeLabelLayout().getID());
        // Making the item unique deletes the non-unique row.
        assertEquals("0", value("select count(*) from NONUNIQUEITEM where NONUNIQUEITEM_ID = 6700001"));
        // a non-pool item of the wearer in circulation at stay 30, with the sequence number of the non-unique item
        assertEquals("6700002 6700001 1452 2 6700001 6700001", value("select ui.PRODUCT_ID || ' ' || ui.RELATEDCUSTOMER_ID || ' ' || ui.STATUS_ID || ' ' || uinp.GARMENTSEQUENCENUMBER"
                + " || ' ' || uinp.WEARERINVENTORY_ID || ' ' || uinp.WEAREREMPLOYMENT_ID from UNIQUEITEM ui join UNIQUEITEMNONPOOL uinp on uinp.UNIQUEITEM_ID = ui.UNIQUEITEM_ID"
                + " where ui.UNIQUEITEM_ID = " + id));
        assertEquals("30", value("select to_char(s.STAYNR) from UNIQUEITEM ui join STAY s on s.STAY_ID = ui.STAY_ID where ui.UNIQUEITEM_ID = " + id));
        // the flag of the non-unique item goes over to the unique item
        assertEquals("2026-05-11", value("select to_char(STARTDATE, 'YYYY-MM-DD') from UNIQUEITEMFLAG where UNIQUEITEM_ID = " + id + " and FLAG_ID = 6700001"));
        // issued on the issue date of the non-unique item, bought from the product's supplier
        assertEquals("2026-05-04 6700001 1", value("select to_char(FIRSTISSUEDATE, 'YYYY-MM-DD') || ' ' || SUPPLIER_ID || ' ' || NUMBEROFISSUES from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = " + id));
        // the make-unique scan (transaction type 92) at the wearer's distribution point
        assertEquals("1", value("select count(*) from SCAN where UNIQUEITEM_ID = " + id + " and TRANSACTIONTYPE_ID = 92 and DISTRIBUTIONPOINT_LINK_ID = 6700001"
                + " and WEAREREMPLOYMENT_LINK_ID = 6700001 and SCANSTATION = 'G23-WS'"));
    }

    @Test
    public void customerOwnedItemsAreConvertedToTheLaundry() throws Exception {
        // The reason code does not charge residual value; flag 6700002 is the one the conversion
        // is asked to set.
        exec("insert into REASONCODE (REASONCODE_ID, CODE, CHARGERESIDUALVALUE) values (6700001, 'G23C', 'N')",
                "insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (6700002, 'G23CV', 1, 'Y')");
        // Only item 6700021 is customer owned ("Y"), so it is the one expected to change.
        nonPoolItem(6700021, "G23-0021", "2026-02-02", "2026-02-02", "Y");
        // an item the laundry owns already: not converted
        nonPoolItem(6700022, "G23-0022", "2026-02-02", "2026-02-02", "N");
        TestServer.inTransaction(() -> {
            // customer to laundry (2), final run (2), personalized items (1), all wearers, products, sizes and finishing methods
            Main.getBean(ConvertItemsOwnedProperty.class).convertItems(null, 2, 2, 1, 0, 6700001, 0, 999999999999L, null, null, null, null, null, null,
                    null, null, true, true, 6700001, 6700002);
            return null;
        });
        // `CUSTOMEROWNED` flips to "N", the fixed info gets the reason code, and the full-rent end
        // date keeps its 2099-12-31 value.
        assertEquals("N 6700001 2099-12-31", value("select ui.CUSTOMEROWNED || ' ' || f.REASONCODE_ID || ' ' || to_char(f.ENDDATEFULLRENT, 'YYYY-MM-DD')"
                + " from UNIQUEITEM ui join UNIQUEITEMFIXEDINFO f on f.UNIQUEITEM_ID = ui.UNIQUEITEM_ID where ui.UNIQUEITEM_ID = 6700021"));
        // the conversion scan (transaction type 86) with the reason code
        assertEquals("1", value("select count(*) from SCAN where UNIQUEITEM_ID = 6700021 and TRANSACTIONTYPE_ID = 86 and REASONCODE_ID = 6700001"));
        // Item 6700022 gets no scan at all.
        assertEquals("0", value("select count(*) from SCAN where UNIQUEITEM_ID = 6700022"));
        // the converted item gets the flag asked for
        assertEquals("1", value("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 6700021 and FLAG_ID = 6700002"));
        assertEquals("0", value("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 6700022"));
    }

    @Test
    public void bundleStickersAreWrittenToThePlantsPrintJobs() throws Exception {
        // The product group and product descriptions are in language 1, and only bundle 6700001
        // has a finishing method.
        exec("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (6700001, 'G23G')",
                "insert into PRODUCTGROUP_DESC (PRODUCTGROUP_ID, LANGUAGE_ID, DESCRIPTION) values (6700001, 1, 'G23 towels group')",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, PRODUCTGROUP_ID) values (6700003, 'G23B', 'Y', 6700001)",
                "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (6700003, 1, 'G23 bath towel')",
                "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRIMARYID, PRODUCT_ID, FINISHINGMETHOD_ID, QUANTITY, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP)"
                        + " values (6700001, '6701', 6700003, 6700001, 25, 1, 1, TIMESTAMP '2026-05-04 09:30:00')",
                // an ID code longer than the sticker's eight digits is left out
                "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRIMARYID, PRODUCT_ID, QUANTITY, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP)"
                        + " values (6700002, '670000002', 6700003, 5, 1, 1, TIMESTAMP '2026-05-04 09:30:00')");
        // Three codes: one that prints, one of nine digits, and one with no bundle behind it.
        java.util.ArrayList<String> codes = new java.util.ArrayList<>(java.util.Arrays.asList("6701", "670000002", "G23-NONE"));
        TestServer.inTransaction(() -> {
            Main.getBean(PrintBundleStickersLavantex.class).printStickers(null, codes, 1);
            return null;
        });
        // Files are picked from plant P1's print jobs folder by the "BundleSticker" prefix and the
        // session's workstation code.
        File[] files = new File(ABSFolders.getInstance().getPrintJobsFolder("P1")).listFiles((d, n) -> n.startsWith("BundleSticker") && n.contains("G23-WS"));
        // Exactly one file means the nine-digit code and the unknown code produced no file of
        // their own.
        assertEquals(1, files.length);
        // The sticker's lines are separated by CRLF.
        String[] lines = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).split("\r\n");
        // one sticker: product code and description, ID code padded to eight digits, quantity, date and time,
        // product group, finishing method
        assertEquals(java.util.Arrays.asList("FR\"LAVA5\"", "?", "G23B", "G23 bath towel", "00006701", "25", "04/05-2026", "09:30"),
                java.util.Arrays.asList(lines).subList(0, 8));
        assertEquals(java.util.Arrays.asList("G23 towels grou", "", "G23F", "P1"), java.util.Arrays.asList(lines).subList(9, 13));
        // Thirteen lines in all.
        assertEquals(13, lines.length);
    }

    @Test
    public void garmentReturnedOnTheRouteOfItsCustomer() throws Exception {
        // The ID code configuration covers G23R0000 to G23R9999, and the route control drives
        // today with customer 6700001 at stop 5, status 0.
        exec("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (6700001, 'G23 street', 'G23 town')",
                "update CUSTOMER set VISITADDRESS_ID = 6700001 where CUSTOMER_ID = 6700001",
                "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE, PRIMARYID, GENERATEIDCODES)"
                        + " values (6700002, 1, 1, 8, 'G23R0000', 'G23R9999', 'Y', 'N')",
                "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (6700031, 23, 'G23 route')",
                "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (6700031, 6700031, CURRENT_DATE)",
                "insert into STOP (STOP_ID, ROUTECONTROL_ID, STOPNUMBER, CUSTOMER_LINK_ID, STATUS) values (6700031, 6700031, 5, 6700001, 0)");
        // "G23R0031" lies inside the configured range.
        nonPoolItem(6700031, "G23R0031", "2026-01-05", "2026-06-01");
        // Given the same status the make-unique test expects for an item in circulation.
        exec("update UNIQUEITEM set STATUS_ID = 1452 where UNIQUEITEM_ID = 6700031");
        RouteReturnsPO po = TestServer.inTransaction(() -> {
            RouteReturnsProcedures procedures = Main.getBean(RouteReturnsProcedures.class);
            // The item found and validated by ID code and route control id is passed straight into
            // processing with the same route control id.
            return procedures.processUniqueItemForScan(procedures.getAndValidateUniqueItemForScan("G23R0031", 6700031), 6700031, true);
        });
        // the item is added to the first open stop of its customer on the route, as a returned item (route transaction 804)
        assertEquals(6700031, po.getStopIdForAddingItemToRoute());
        // The route transaction carries the item id, its ID code and 1 as its values.
        assertEquals("1", value("select count(*) from ROUTETRANSACTION where ROUTECONTROL_ID = 6700031 and STOP_ID = 6700031 and ROUTETRANSACTIONTYPE_ID = 804"
                + " and NUMBERVALUE1 = 6700031 and STRINGVALUE1 = 'G23R0031' and NUMBERVALUE2 = 1"));
        // it waits at stay 45 with a return scan (18), and the route control is being returned (2)
        assertEquals("45", value("select to_char(s.STAYNR) from UNIQUEITEM ui join STAY s on s.STAY_ID = ui.STAY_ID where ui.UNIQUEITEM_ID = 6700031"));
        assertEquals("1", value("select count(*) from SCAN where UNIQUEITEM_ID = 6700031 and TRANSACTIONTYPE_ID = 18"));
        assertEquals("2", value("select to_char(RETURNSTATUS) from ROUTECONTROL where ROUTECONTROL_ID = 6700031"));

        // an ID code of the configured range without a garment is refused
        try {
            // "G23R9999" lies inside the range but has no item.
            TestServer.inTransaction(() -> Main.getBean(RouteReturnsProcedures.class).getAndValidateUniqueItemForScan("G23R9999", 6700031));
            // `fail` throws an `AssertionError`, which the catch below does not take, so the test
            // fails if no exception comes.
            org.junit.Assert.fail("an ID code without item is refused");
        } catch (obvatia.exceptions.ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("G23R9999"));
        }
    }

    /** The client's scan manager, through the remote bridge in a logged-in session of its own. */
    private static IScanMgr remoteScanMgr() throws Exception {
        // The password is hashed together with 6700001, the id this row gets, and login below uses
        // "pw-g23". Inserting the same id twice would fail, so this helper can run only once per
        // class run.
        exec("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (6700001, 'G23USER', 'G23USER', 'G23 test user', '"
                + obvatia.util.ABSEncryptionSHA256.hash(6700001L, "pw-g23") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)");
        obvatia.proxy.IRemoteBridge bridge = obvatia.proxy.ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", TestServer.start());
        // Login needs no session UUID yet, so this proxy is built with null; it logs in as
        // workstation G23-WS.
        obvatia.bl.session.UserSession user = proxy(bridge, obvatia.proxy.IAppServerMgr.class, null).login("G23USER", "pw-g23", false, "G23-WS", "127.0.0.1", 0, null, false);
        // The session UUID from login is put on every call of the returned scan manager.
        return proxy(bridge, IScanMgr.class, user.getSessionUUID());
    }

    /**
     * The proxy implements only the given interface and hands each call to the bridge's `invoke`
     * through `RemoteBridgeProxy`, together with the session UUID.
     */
    private static <T> T proxy(obvatia.proxy.IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new obvatia.proxy.RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    @Test
    public void residualValueOfAGarmentAtTheReturnToStockScreen() throws Exception {
        IScanMgr mgr = remoteScanMgr();
        // Scheme 6700041 has 52 calculation weeks and calculation basis 3. The product list line
        // ties it to the customer's product 6700041 in size and finishing 6700001, active from
        // 2025 through 2099.
        exec("insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS, CALCULATIONWEEKS) values (6700041, 'G23V', 3, 52)",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (6700041, 'G23V', 'Y')",
                "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, RESIDUALVALUESCHEME_ID,"
                        + " DATEACTIVE, DATEINACTIVE) values (6700041, 6700001, 6700041, 6700001, 6700001, 6700041, DATE '2025-01-01', DATE '2099-12-31')",
                // a pool item without customer that was never issued, a non-pool item without customer
                "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM, CUSTOMEROWNED) values (6700041, 'G23-0041', 1, 6700041, 6700001, 1, 'N')",
                "insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (6700041)",
                "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM, CUSTOMEROWNED) values (6700042, 'G23-0042', 1, 6700041, 6700001, 0, 'N')",
                "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (6700042)");
        // an item of the customer issued today under the scheme of its product list line; one of a product without a line
        nonPoolItem(6700043, "G23-0043", java.time.LocalDate.now().toString(), java.time.LocalDate.now().toString());
        // `nonPoolItem` always uses product 6700001, so the item is switched to product 6700041 to
        // fall under the scheme; today's date in ISO form fits the DATE literal.
        exec("update UNIQUEITEM set PRODUCT_ID = 6700041 where UNIQUEITEM_ID = 6700043");
        nonPoolItem(6700044, "G23-0044", "2026-01-05", "2026-01-05");
        // Product 6700002 is the row `itemOfAWearerIsMadeUnique` inserts; the customer has no
        // product list line for it.
        exec("update UNIQUEITEM set PRODUCT_ID = 6700002 where UNIQUEITEM_ID = 6700044");
        // These calls go through the remote session, not `inTransaction`; the never-issued pool
        // item without customer gets 100.
        assertEquals(100.0, mgr.getResidualValue(6700041), 0.001);
        // The non-pool item without customer gets 0.
        assertEquals(0.0, mgr.getResidualValue(6700042), 0.001);
        // no week in use yet: the full value
        assertEquals(100.0, mgr.getResidualValue(6700043), 0.001);
        assertEquals(0.0, mgr.getResidualValue(6700044), 0.001);
    }
}
