/*
 * Seeds a plant with a remit batch time limit, a second plant without one, a cost price list with
 * three lines and its use by the first plant, plus invoice frequencies for both plants. It then
 * binds a nested server session and gets the plant manager bean. The tests read the list's lines
 * through grid criteria built by lines(), with or without the in-force filter. They compare the
 * lines as sorted strings, so the order the manager returns them in does not matter.
 */
package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: settings of a plant read through the plant manager (server session): the lines of a cost
 * price list, all of them or only the prices in force (a line replaced by a later line that has
 * started is left out), the plants using a cost price list, whether the plant invoices monthly
 * with a coefficient, and the plant's remit batch time limit. Ids 8900400...
 */
public class PlantCostAndInvoicingSettingsTest {

    private static final long PLANT = 8900401L;
    private static final long LIST = 8900401L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Only this plant has a REMITBATCHTIMELIMIT; the second plant's null limit is asserted to
        // come back as null.
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, REMITBATCHTIMELIMIT) values (?, 'PC89C', 'Cost plant', TIMESTAMP '2026-01-01 16:30:00')", PLANT);
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME) values (8900402, 'PC89D', 'Weekly plant')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (8900401, 'PC89PR')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (8900401, 'PC89S')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (8900401, 'PC89F', 'Y')");
        // The list's price type 2 matches the type of every line and of the per-plant row.
        TestServer.update("insert into COSTPRICELIST (COSTPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (?, 'PC89L', 'Cost list', 2, 'Y')", LIST);
        // The three lines start in January 2026, in March 2026 and in 2099.
        line(8900401L, 1.0, "2026-01-01");
        line(8900402L, 2.0, "2026-03-01");
        line(8900403L, 3.0, "2099-01-01");
        // The list is attached only to PLANT, for the whole of 2026, so plant 8900402 is expected
        // to have no cost price list.
        TestServer.update("insert into COSTPRICELISTPERPLANT (COSTPRICELISTPERPLANT_ID, PLANT_ID, COSTPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, ENDDATE) "
                + "values (8900401, ?, ?, 2, 1, DATE '2026-01-01', DATE '2026-12-31')", PLANT, LIST);
        // frequency 112 for invoices (document type 1) is monthly with a coefficient
        TestServer.update("insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE) values (?, 112, 1)", PLANT);
        // Plant 8900402 has 112 only for document type 2 and a different frequency for type 1, so
        // the monthly-with-coefficient check must fail for it.
        TestServer.update("insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE) values (8900402, 112, 2)");
        TestServer.update("insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE) values (8900402, 111, 1)");
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IPlantMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Every line uses the same size, finishing method and product, so the lines differ only in
     * price and start date. That is what lets a later line replace an earlier one.
     */
    private static void line(long id, double price, String start) throws Exception {
        TestServer.update("insert into COSTPRICELISTDETAIL (COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRODUCT_ID, "
                + "PRICE, STARTDATE, PRICETYPE) values (?, ?, 8900401, 8900401, 8900401, ?, ?, 2)", id, LIST, price, java.sql.Date.valueOf(start));
    }

    /** The grid's criteria: lines of the list with product code, price and start date, first page. */
    private static SelectionCriteria lines(boolean inForceOnly) {
        SelectionCriteria sc = new SelectionCriteria();
        // Restricts the grid to this list's lines.
        sc.addCondition("COSTPRICELIST_ID", 1, Long.valueOf(LIST), 9);
        if (inForceOnly) {
            sc.addCondition("filterForActiveOnly", 1, Boolean.TRUE, 9);
        }
        // Columns 0, 4 and 5 are requested together with rows 1 to 50. The three lines fit on this
        // one page.
        sc.setVisibleColumns(new ArrayList<Integer>(Arrays.asList(0, 4, 5)));
        sc.setBeginRow(1);
        sc.setEndRow(50);
        return sc;
    }

    private static String prices(List<?> details) {
        List<String> prices = new ArrayList<String>();
        for (Object o : details) {
            CostPriceListDetail d = (CostPriceListDetail) o;
            // A double price prints as "1.0" and a java.sql.Date as "yyyy-mm-dd", which gives
            // strings like "PC89PR 1.0 2026-01-01".
            prices.add(d.getProduct().getCode() + " " + d.getPrice() + " " + d.getStartDate());
        }
        // Sorting removes any dependence on the order the manager returns.
        Collections.sort(prices);
        return String.join(",", prices);
    }

    @Test
    public void costPriceLinesAllOrOnlyThoseInForce() throws Exception {
        // Without the filter, all three lines come back.
        assertEquals("PC89PR 1.0 2026-01-01,PC89PR 2.0 2026-03-01,PC89PR 3.0 2099-01-01", prices(mgr.getCostPriceListDetails(lines(false))));
        assertEquals("the January price is replaced by the March one; the future one is not in force yet to replace it",
                "PC89PR 2.0 2026-03-01,PC89PR 3.0 2099-01-01", prices(mgr.getCostPriceListDetails(lines(true))));

        // Lists the rows of the per-plant table that use LIST; only the one seeded for PLANT is
        // expected.
        ArrayList<?> inUse = mgr.getAllInUseByCostPriceList(LIST);
        assertEquals(1, inUse.size());
        assertEquals(PLANT, ((CostPriceListPerPlant) inUse.get(0)).getPlant().getID());
        // An empty SelectionCriteria adds no condition, so these counts cover each plant's
        // per-plant rows as a whole.
        assertEquals(1, mgr.getAllCostPriceListPerPlant(PLANT, new SelectionCriteria()).size());
        assertTrue(mgr.getAllCostPriceListPerPlant(8900402L, new SelectionCriteria()).isEmpty());
    }

    @Test
    public void monthlyInvoicingWithCoefficientAndRemitBatchTimeLimitOfThePlant() throws Exception {
        assertTrue(mgr.isDefinedInvoiceFrequencyMontlyWithCoefficient(PLANT));
        assertFalse("112 only for another document type", mgr.isDefinedInvoiceFrequencyMontlyWithCoefficient(8900402L));
        // Timestamp.equals compares the exact instant seeded, 16:30:00 on 2026-01-01.
        assertEquals(Timestamp.valueOf("2026-01-01 16:30:00"), mgr.getRemitBatchTimeLimitForPlantID(PLANT));
        assertNull(mgr.getRemitBatchTimeLimitForPlantID(8900402L));
    }
}
