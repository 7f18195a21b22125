/*
 * Feeds in-memory catalogue lines to the product manager's supplier import and checks the
 * resulting SUPPLIERPRODUCT and SUPPLIERPRODUCTPRICE rows by direct SQL. It also checks the text
 * of the ImportRedKap logs. The setup inserts a currency, supplier 91001 and, once only, delivery
 * day row 0. Each test uses its own start date and product codes, so prices of one test are not
 * read by another. The stored size code joins size 1 and size 2 with a hyphen, so "M;L" is looked
 * up as "M-L".
 */
package obvatia.bl.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSFolders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G22: the supplier catalogue import through the product manager (standard suppliers format:
 * action;code;size 1;size 2;category;description;price with a decimal comma), on supplier 91001
 * (codes PRD...).
 */
public class ImportSupplierCatalogTest {

    /**
     * The supplier id, supplier number and currency id inserted below all use this value.
     */
    private static final long SUPPLIER = 91001L;

    /**
     * Fetched from the bean container after the server has started.
     */
    private static IProductMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Runs as the server session; this class needs no login.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IProductMgr.class);
        // A plain JDBC connection of its own. try-with-resources closes both the statement and the
        // connection.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION) values (91001, 'PRD', 'Test currency')");
            st.executeUpdate("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, SUPPLIERTYPE, ACTIVE, CURRENCY_ID) "
                    + "values (91001, 91001, 'PRD supplier', 0, 'Y', 91001)");
            // the import gives its supplier products the delivery day 0 (1 day); a change reads that day back
            st.executeUpdate("insert into SUPPLIERDELDAYS (SUPPLIERDELDAYS_ID, DAYS) select 0, 1 from DUAL "
                    + "where not exists (select 1 from SUPPLIERDELDAYS where SUPPLIERDELDAYS_ID = 0)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Every line goes into one call for supplier 91001. The start date becomes the STARTDATE of
     * the prices it writes. The lines are passed as a new ArrayList copy.
     */
    private static void importLines(Date start, String... lines) throws Exception {
        mgr.importSupplierCatalog(null, SUPPLIER, 2, "PRD.csv", start, new ArrayList<String>(Arrays.asList(lines)));
    }

    /** Description, active flag and the price from the given start date of the supplier product code/size. */
    private static Object[] product(String code, String size, Date start) throws Exception {
        // The subquery takes only the price whose STARTDATE equals the given date. A product
        // priced only on other dates gives a null third element.
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select SP.SUPPLIERPRODUCTDESCRIPTION, SP.ACTIVE, "
                        + "(select P.PURCHASEPRICE from SUPPLIERPRODUCTPRICE P where P.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and P.STARTDATE = ?) "
                        + "from SUPPLIERPRODUCT SP where SP.SUPPLIER_ID = ? and SP.SUPPLIERPRODUCTCODE = ? and SP.SUPPLIERSIZECODE = ?")) {
            ps.setDate(1, start);
            ps.setLong(2, SUPPLIER);
            ps.setString(3, code);
            ps.setString(4, size);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when no product row matches. getObject is checked first so a
                // missing price stays null instead of becoming 0.0.
                return rs.next() ? new Object[] {rs.getString(1), rs.getString(2), rs.getObject(3) == null ? null : rs.getDouble(3)} : null;
            }
        }
    }

    /** The lines of the import logs written so far. */
    private static String logText() throws Exception {
        StringBuilder text = new StringBuilder();
        // Reads every ImportRedKap log in the log folder. The text holds all imports written so
        // far, not only those of the calling test.
        File[] logs = new File(ABSFolders.getInstance().getLogFolder()).listFiles((dir, name) -> name.startsWith("ImportRedKap"));
        for (File log : logs) {
            text.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    @Test
    public void newLineAddsSupplierProductWithPrice() throws Exception {
        Date start = Date.valueOf("2026-01-01");
        // "12,50" has a decimal comma and is read as 12.5. M and L become size code "M-L".
        importLines(start, "ADD;PRD-SHIRT;M;L;C1;Shirt blue;12,50");
        Object[] row = product("PRD-SHIRT", "M-L", start);
        assertEquals("Shirt blue", row[0]);
        assertEquals("Y", row[1]);
        assertEquals(12.5, (Double) row[2], 0.0001);
    }

    @Test
    public void priceWithThousandsPointAndDecimalCommaIsReadWhole() throws Exception {
        Date start = Date.valueOf("2026-05-01");
        // The point in "1.234,50" is taken as a thousands separator, so the price is 1234.5 and
        // not 1.234.
        importLines(start, "ADD;PRD-9600001;M;L;C1;Coat;1.234,50");
        assertEquals(1234.5, (Double) product("PRD-9600001", "M-L", start)[2], 0.0001);
    }

    @Test
    public void changeAddAgainAndDeleteOfAnExistingProduct() throws Exception {
        Date start = Date.valueOf("2026-02-01");
        Date later = Date.valueOf("2026-03-01");
        // The first price is 20 from 2026-02-01.
        importLines(start, "ADD;PRD-TROUSER;48;S;C1;Trouser grey;20");
        // a change writes the new description and a price from its own start date, the first price stays
        importLines(later, "CHG;PRD-TROUSER;48;S;C1;Trouser dark grey;21,75");
        assertEquals("Trouser dark grey", product("PRD-TROUSER", "48-S", later)[0]);
        assertEquals(21.75, (Double) product("PRD-TROUSER", "48-S", later)[2], 0.0001);
        // The price from 2026-02-01 is still 20 after the change.
        assertEquals(20.0, (Double) product("PRD-TROUSER", "48-S", start)[2], 0.0001);
        // ADD of an existing product with the same start date changes that price
        importLines(later, "ADD;PRD-TROUSER;48;S;C1;Trouser dark grey;22");
        assertEquals(22.0, (Double) product("PRD-TROUSER", "48-S", later)[2], 0.0001);
        assertTrue(logText().contains("Product already exists.Product changed."));
        // DEL keeps the row and makes it inactive
        importLines(later, "DEL;PRD-TROUSER;48;S;C1;Trouser dark grey;22");
        assertEquals("N", product("PRD-TROUSER", "48-S", later)[1]);
    }

    @Test
    public void changeOfAProductWithoutDeliveryDayKeepsItWithout() throws Exception {
        // Made by SQL without SUPPLIERDELDAY_ID, unlike the import's own rows, which get delivery
        // day 0.
        TestServer.update("insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, SUPPLIERPRODUCTDESCRIPTION, "
                + "ACTIVE, UNIQUEITEM, MINORDERQTY, BOXQUANTITY, PACKING, SYSTEMUSER_ID, TIMESTAMP) values (9100950, 91001, 'PRD-NODAY', 'M-L', 'Cap', 'Y', 'N', 0, 0, 0, 1, CURRENT_TIMESTAMP)");
        importLines(Date.valueOf("2026-06-01"), "CHG;PRD-NODAY;M;L;C1;Cap red;3");
        assertEquals("Cap red", product("PRD-NODAY", "M-L", Date.valueOf("2026-06-01"))[0]);
        // The change keeps SUPPLIERDELDAY_ID null instead of setting day 0.
        assertNull(TestServer.query("select SUPPLIERDELDAY_ID from SUPPLIERPRODUCT where SUPPLIERPRODUCT_ID = 9100950"));
    }

    @Test
    public void wrongLinesAreLoggedAndNotImported() throws Exception {
        Date start = Date.valueOf("2026-04-01");
        // Five bad lines, one per log message below: unknown action UPD, empty code, price "abc",
        // DEL of a code that was never added, and a line of only two fields.
        importLines(start, "UPD;PRD-BAD1;M;L;C1;Bad action;1", "ADD;;M;L;C1;No code;1", "ADD;PRD-BAD3;M;L;C1;Bad price;abc",
                "DEL;PRD-NONE;M;L;C1;Unknown;1", "ADD;PRD-BAD5");
        assertNull(product("PRD-BAD1", "M-L", start));
        assertNull(product("PRD-BAD3", "M-L", start));
        String log = logText();
        assertTrue(log.contains("Invalid action"));
        assertTrue(log.contains("No product code"));
        assertTrue(log.contains("Invalid purchase price"));
        assertTrue(log.contains("Deleted product/size does not exist."));
        assertTrue(log.contains("Invalid line format"));
        // None of the bad lines may reach the database and fail there.
        assertFalse(log.contains("Database error while processing line."));
    }
}
