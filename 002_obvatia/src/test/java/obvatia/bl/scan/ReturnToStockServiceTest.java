package obvatia.bl.scan;

import static obvatia.bl.scan.ScanProcedureJobsTest.exec;
import static obvatia.bl.scan.ScanProcedureJobsTest.value;
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23: the values the return to stock screen determines for a garment (return to stock service,
 * through the scan manager in a logged-in session): its age in weeks, the residual value
 * percentage by the scheme of its product list line (or, at BNL, by the scheme of the line for the
 * reason code of its winning flag) and its replacement price. Returning a garment to stock also
 * removes its delivery scans. Ids 74000xx, codes R74*.
 */
public class ReturnToStockServiceTest {

    /**
     * Set once for the class by startServer. Every test asks it for the residual value the client
     * sees, next to the values determined() reads on the server.
     */
    private static IScanMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The ids 74000xx and codes R74* keep these rows apart from the 67000xx and 97xx rows of
        // the other scan tests, which write through the same TestServer connection.
        mgr = ExportDeliveryNoteToCSVTest.login(IScanMgr.class);
        // Product R74A gets scheme R74WEEKS and R74B gets R74REPL through the two product list
        // lines at the end. The fixed schemes R74RC30 and R74RC20 belong to no line and are
        // reached only through the reason codes of the BNL test.
        exec("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (7400001, 'R74', 'R74 test', 2, 2, 0)",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (7400001, 7400001, 'R74 customer', 7400001, 1, 7400001)",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (7400001, 7400001, 1, 'Y')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (7400001, 7400001, 1, 'Y')",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (7400001, 'R74A', 'Y')",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (7400002, 'R74B', 'Y')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7400001, 'R74M')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (7400001, 'R74F')",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (7400001, 7400001, 74, 'R74 wearer', 'N')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (7400001, 7400001, 1, 7400001)",
                // by weeks in use, replacement price of the first use: weeks 1..11 from 100% down to 50%
                scheme(7400001, "R74WEEKS", 1, 2), range(7400001, 7400001),
                // by the weeks actually in use, relative to the replacement price of the last use
                scheme(7400002, "R74REPL", 3, 3), range(7400002, 7400002),
                // fixed percentages, for reason codes at BNL
                scheme(7400003, "R74RC30", 1, 2), fixed(7400003, 7400003, 30),
                scheme(7400004, "R74RC20", 1, 2), fixed(7400004, 7400004, 20),
                plpc(7400001, 7400001, 7400001), plpc(7400002, 7400002, 7400002));
    }

    /**
     * The calculation basis and replacement price type go in as given. The pairs used are 1/2
     * (weeks in use, price of the first use), 3/3 (whole weeks actually in use, price of the last
     * use) and 1/1 (current price list).
     */
    private static String scheme(long id, String code, int basis, int priceType) {
        return "insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS, REPLACEMENTPRICETYPE) values (" + id + ", '" + code + "', "
                + basis + ", " + priceType + ")";
    }

    /**
     * Definition type 1 is a range. Weeks 1 to 11 fall from 100% to 50%, 5 points a week: week 1
     * is 100%, week 6 is 75%, week 7 is 70% and week 10 is 55%.
     */
    private static String range(long id, long schemeID) {
        return "insert into RESVALSCHEMEDEFINITION (RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, STARTRANGE, ENDRANGE, STARTPERCENTAGE,"
                + " ENDPERCENTAGE) values (" + id + ", " + schemeID + ", 1, 1, 11, 100, 50)";
    }

    /**
     * Definition type 2 is one fixed percentage over weeks 1 to 52.
     */
    private static String fixed(long id, long schemeID, int percentage) {
        return "insert into RESVALSCHEMEDEFINITION (RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, STARTRANGE, ENDRANGE, FIXEDPERCENTAGE)"
                + " values (" + id + ", " + schemeID + ", 2, 1, 52, " + percentage + ")";
    }

    /**
     * A product list line of the test customer with size and finishing method 7400001, the same as
     * the garments carry. Its active window spans the current date.
     */
    private static String plpc(long id, long productID, long schemeID) {
        return "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                + " RESIDUALVALUESCHEME_ID, DATEACTIVE, DATEINACTIVE) values (" + id + ", 7400001, " + productID + ", 7400001, 7400001, " + schemeID
                + ", DATE '2020-01-01', DATE '2099-12-31')";
    }

    /**
     * A garment of the test wearer, in circulation the given days at earlier issues and issued the
     * given days ago; its replacement price was 40 at its first use and 80 at its last.
     */
    private static long garment(long id, long productID, int daysEarlier, int daysIssued) throws Exception {
        // The last issue date is today minus daysIssued, so the age does not depend on the day the
        // test runs. The earlier days go in DAYSINCIRCPREVISSUE. For example, 10 earlier days plus
        // 35 of this issue make 45 days: six whole weeks and three days. Each id can be inserted
        // once, so every test takes its own.
        exec("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, POOLITEM,"
                + " CUSTOMEROWNED, WASHESTOTAL) values (" + id + ", 'R74-" + id + "', 1, 7400001, " + productID + ", 7400001, 7400001, 0, 'N', 5)",
                "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, GARMENTSEQUENCENUMBER) values (" + id + ", 7400001, 1)",
                "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, FIRSTISSUEDATE, LASTISSUEDATE, ENDDATEFULLRENT, NUMBEROFISSUES, DAYSINCIRCPREVISSUE,"
                        + " HISTREPLACEMENTPRICEFIRSTUSE, HISTREPLACEMENTPRICELASTUSE) values (" + id + ", DATE '2025-01-06', DATE '"
                        + LocalDate.now().minusDays(daysIssued) + "', DATE '2099-12-31', 2, " + daysEarlier + ", 40, 80)");
        // The id is returned so the call can be nested in determined() or getResidualValue().
        return id;
    }

    /** The values the return to stock service determines for the garment, in a transaction of its own. */
    private static DTOUniqueItemReturnToStock determined(long uniqueItemID) throws Exception {
        // a session of business unit 1, as the return to stock screen has
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        // Business unit 1 with plant 1 is the unit the garments are inserted in.
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        // Paired with endNestedSession in the finally, so a failing call does not leave this
        // session open for the next test.
        AppServer.startNestedSession(session);
        try {
            // Loading the garment and filling its values share one transaction.
            return TestServer.inTransaction(() -> {
                DTOUniqueItemReturnToStock dto = new DTOUniqueItemReturnToStock();
                dto.setUniqueItem(Main.getBean(ScanService.class).getUniqueItem(uniqueItemID));
                Main.getBean(ReturnToStockService.class).fillDeterminedValues(dto);
                return dto;
            });
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Test
    public void garmentReturnedToStockGetsItsDeterminedValues() throws Exception {
        garment(7400011, 7400001, 10, 35);
        // 10 earlier days and 35 of this issue: a started seventh week, 70% on the way from 100% to 50% over weeks 1..11
        assertEquals(70.0, mgr.getResidualValue(7400011), 0.001);
        DTOUniqueItemReturnToStock dto = determined(7400011);
        assertEquals(7, dto.getAgeInWeeks());
        assertEquals(70.0, dto.getResidualValuePercentage(), 0.001);
        // This is the line of product R74A, whose scheme R74WEEKS gave the 70%.
        assertEquals(7400001, dto.getResidualPlpc().getID());
        // the scheme takes the replacement price of the first use
        assertEquals(40.0, dto.getReplacementPrice(), 0.001);
    }

    @Test
    public void ageInWeeks() throws Exception {
        // issued today, no earlier issue: age 0, the garment keeps its full value
        assertEquals(0, determined(garment(7400021, 7400001, 0, 0)).getAgeInWeeks());
        assertEquals(100.0, mgr.getResidualValue(7400021), 0.001);
        // a day of an earlier issue and a day of this one start the first week
        assertEquals(1, determined(garment(7400022, 7400001, 1, 1)).getAgeInWeeks());
        // weeks of earlier issues count: 63 + 7 days are ten whole weeks, 55%
        assertEquals(55.0, mgr.getResidualValue(garment(7400023, 7400001, 63, 7)), 0.001);
    }

    @Test
    public void replacementValueByTheWeeksActuallyInUse() throws Exception {
        // Product R74B with scheme R74REPL, and the same 10 + 35 days as the first test.
        garment(7400031, 7400002, 10, 35);
        // the scheme relative to the replacement value counts whole weeks only: 45 days are six weeks, 75%
        assertEquals(75.0, mgr.getResidualValue(7400031), 0.001);
        // the age shown still counts the started week; the replacement price is that of the last use (80) at the percentage
        DTOUniqueItemReturnToStock dto = determined(7400031);
        assertEquals(7, dto.getAgeInWeeks());
        // 75% of 80 is 60. The first-use price of 40 plays no part here.
        assertEquals(60.0, dto.getReplacementPrice(), 0.001);
        // a scheme on the current price takes the replacement price of the customer's price list
        exec(scheme(7400005, "R74CURR", 1, 1), range(7400005, 7400005), "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (7400003, 'R74C', 'Y')",
                plpc(7400003, 7400003, 7400005),
                "insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, CURRENCY_ID) values (7400001, 3, 'R74REPL', 'Y', 'N', 'N', 7400001)",
                "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE)"
                        + " values (7400001, 7400001, 7400001, 3, 1, DATE '2020-01-01', DATE '2099-12-31')",
                "insert into GENERALREPLACEMENTPRICE (GENERALREPLACEMENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE)"
                        + " values (7400001, 7400001, 7400003, 7400001, 55, DATE '2025-01-01')");
        // The 55 comes from the general replacement price of the customer's price list, not from
        // the garment's history prices of 40 and 80.
        assertEquals(55.0, determined(garment(7400032, 7400003, 10, 35)).getReplacementPrice(), 0.001);
    }

    @Test
    public void atBNLTheReasonCodeOfTheWinningFlagChoosesTheScheme() throws Exception {
        // On the line of R74A, reason codes R1 and R2 lead to the 20% scheme and R3 to the 30%
        // one. Lower priority numbers win: F2 (1) first, then F3 and F4 (3), and F1 (5) last.
        exec("insert into REASONCODE (REASONCODE_ID, CODE) values (7400001, 'R74R1')",
                "insert into REASONCODE (REASONCODE_ID, CODE) values (7400002, 'R74R2')",
                "insert into REASONCODE (REASONCODE_ID, CODE) values (7400003, 'R74R3')",
                "insert into FLAG (FLAG_ID, CODE, PRIORITY, DEFAULTREASONCODE_ID, ACTIVE) values (7400001, 'R74F1', 5, 7400001, 'Y')",
                "insert into FLAG (FLAG_ID, CODE, PRIORITY, DEFAULTREASONCODE_ID, ACTIVE) values (7400002, 'R74F2', 1, null, 'Y')",
                "insert into FLAG (FLAG_ID, CODE, PRIORITY, DEFAULTREASONCODE_ID, ACTIVE) values (7400003, 'R74F3', 3, 7400002, 'Y')",
                "insert into FLAG (FLAG_ID, CODE, PRIORITY, DEFAULTREASONCODE_ID, ACTIVE) values (7400004, 'R74F4', 3, 7400003, 'Y')",
                "insert into RESVALSCHEMEPERPLPCREASONCODE (RESVALSCHEMEPERPLPCREASONCODE_ID, PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID)"
                        + " values (7400001, 7400001, 7400001, 7400004)",
                "insert into RESVALSCHEMEPERPLPCREASONCODE (RESVALSCHEMEPERPLPCREASONCODE_ID, PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID)"
                        + " values (7400002, 7400001, 7400002, 7400004)",
                "insert into RESVALSCHEMEPERPLPCREASONCODE (RESVALSCHEMEPERPLPCREASONCODE_ID, PRODUCTLISTPERCUSTOMER_ID, REASONCODE_ID, RESIDUALVALUESCHEME_ID)"
                        + " values (7400003, 7400001, 7400003, 7400003)");
        // flags: F2 wins by priority but has no reason code; F3 and F4 share the next priority, the later started F4 wins
        garment(7400041, 7400001, 10, 35);
        flag(7400041, 7400001, "2026-01-01");
        flag(7400041, 7400002, "2026-01-01");
        flag(7400041, 7400003, "2026-03-01");
        flag(7400041, 7400004, "2026-05-01");
        // a flag without a reason code only: the scheme of the product list line
        garment(7400042, 7400001, 10, 35);
        flag(7400042, 7400002, "2026-01-01");
        // The current code is kept so the finally can restore it and later tests run with the code
        // the database had.
        String code = value("select CODE from DATABASESETTINGS");
        // Outside BNL the flags play no part, and the line's scheme gives 70%.
        assertEquals(70.0, mgr.getResidualValue(7400041), 0.001);
        try {
            company("BNL");
            // 30% is the scheme of R3, the reason code of F4. Taking F3 or F1 would have given 20%
            // through R2 or R1.
            assertEquals(30.0, mgr.getResidualValue(7400041), 0.001);
            assertEquals(70.0, mgr.getResidualValue(7400042), 0.001);
        } finally {
            // This also runs when an assertion fails.
            company(code);
        }
    }

    private static void flag(long uniqueItemID, long flagID, String startDate) throws Exception {
        // The row id is the garment id times ten plus the last digit of the flag id. For example,
        // garment 7400041 with flag 7400003 gives 74000413. The id stays unique as long as one
        // garment's flags differ in that digit.
        exec("insert into UNIQUEITEMFLAG (UNIQUEITEMFLAG_ID, UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (" + (uniqueItemID * 10 + flagID % 10) + ", "
                + uniqueItemID + ", " + flagID + ", DATE '" + startDate + "')");
    }

    private static void company(String code) throws Exception {
        // A null code is written as SQL null, not as the string 'null'.
        exec("update DATABASESETTINGS set CODE = " + (code == null ? "null" : "'" + code + "'"));
        // The settings are reloaded so the next call sees the new code.
        AppServer.getInstance().loadDatabaseSettings();
    }

    @Test
    public void returnToStockRemovesTheDeliveryScansOfTheGarment() throws Exception {
        // A pool item of the test customer with status 1452. The return is expected to change it
        // to 1451.
        exec("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, RELATEDCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID,"
                + " POOLITEM, WASHESTOTAL, CUSTOMEROWNED) values (7400051, 'R74-7400051', 1, 7400001, 7400001, 7400001, 7400001, 1452, 1, 7, 'N')",
                "insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (7400051)",
                "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES, FIRSTISSUEDATE, LASTISSUEDATE) values (7400051, 2, DATE '2026-02-02', DATE '2026-11-09')",
                // open scans of the garment for its customer and an earlier one, one on a packing note, an open scan of another garment
                "insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID) values (7400051, 7400051, 7400001)",
                "insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID) values (7400054, 7400051, 7400002)",
                "insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, PACKINGNOTE_ID) values (7400052, 7400051, 7400001, 7400051)",
                "insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID) values (7400053, 7400011, 7400001)");
        mgr.returnToStockOrRag(7400051, false, 0);
        assertEquals("1451", value("select STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 7400051"));
        // outside EUT databases every delivery scan of the garment goes, of any customer, on a packing note or not
        assertEquals("0", value("select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID = 7400051"));
        // Scan 7400053 belongs to garment 7400011 and is left in place.
        assertEquals("1", value("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 7400053"));
    }
}
