package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.plant.IPDBusinessUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: the garment exports the client starts (lean lift products, purchase orders to the stock
 * handling shuttle) in the server session of business unit 1, to folders its plant settings name;
 * ids and codes 66000xx.
 */
public class ExportPurchaseOrdersTest {

    private static boolean businessUnitSet;

    /** Binds the server session (business unit 1) to this thread; pair with {@link #endSession()}. */
    @BeforeClass
    public static void startSession() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        Session session = AppServer.getInstance().getServerSession();
        // True only when the session had no business unit. Then endSession resets only what this
        // class set.
        businessUnitSet = session.getCurrentBusinessUnit() == null;
        BusinessUnit bu = businessUnitSet ? new BusinessUnit(1L) : session.getCurrentBusinessUnit();
        // A new BusinessUnit, or one without a code, is loaded first so it carries its code and
        // plant.
        if (businessUnitSet || bu.getCode() == null) {
            // the jobs write the code and plant of the session's business unit
            run(() -> {
                Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
                return null;
            });
        }
        if (businessUnitSet) {
            // Set only after loading, so the session never holds a business unit without plant.
            session.setBusinessUnit(bu);
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /** Runs the call in a committed transaction of the session. */
    public static <R> R run(Callable<R> call) throws Exception {
        return TestServer.inTransaction(call);
    }

    /** Sets a string setting of the session's plant and rebuilds the settings list. */
    public static void setting(String name, String value) throws Exception {
        // Needs startSession first: the plant comes from the session's business unit.
        long plant = AppServer.getInstance().getServerSession().getCurrentBusinessUnit().getPlant().getID();
        try (Connection con = TestServer.connection()) {
            TestServer.setting(con, plant, name, value, "S");
        }
        // The jobs read the rebuilt list, so a changed setting takes effect only after this.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /** Runs the statements with the values bound in order. */
    public static void exec(String sql, Object... values) throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, sql, values);
        }
    }

    /** The columns of the rows of the query joined by blanks, rows ended by '|'. */
    public static String values(String sql, Object... params) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    for (int i = 1; i <= n; i++) {
                        // A null column is appended as "null". For example, an empty
                        // FROMSTOCKROOMLOCATION_ID reads "null".
                        sb.append(rs.getString(i)).append(i < n ? " " : "|");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * A customer of business unit 1 with the references its full load needs (ids id..id+1,
     * codes after the id), ordering from the stock room (0: none).
     */
    public static void customer(long id, String name, long orderingStockRoom) throws Exception {
        // Codes take the id modulo 100000: 6600401 gives "G401". Ids that differ by a multiple of
        // 100000 get the same codes.
        String c = "G" + (id % 100000);
        exec("insert into SALESAREA (SALESAREA_ID, CODE) values (?, ?)", id, c);
        exec("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (?, ?)", id, c);
        exec("insert into CURRENCY (CURRENCY_ID, CODE) values (?, ?)", id, c);
        exec("insert into COUNTRY (COUNTRY_ID, CODE) values (?, ?)", id, c);
        // Address id is the visit address and id + 1 the mail address.
        exec("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (?, 'Main street 1', 'Town'), (?, 'Mail street 2', 'Town')", id, id + 1);
        exec("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (?, ?)", id, c);
        exec("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (?, ?)", id, id % 100000);
        exec("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (?, 'DN', ?)", id, c);
        // The customer is its own debtor and master account, and the delivery note form layout
        // doubles as invoice layout. An ordering stock room of 0 or less is stored as null.
        exec("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, SALESAREA_ID, "
                + "MARKETSEGMENT_ID, CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, DELIVERYNOTELAYOUT_ID, "
                + "INVOICELAYOUT_ID, INVOICEFREQUENCY_ID, ORDERINGSTOCKROOM_ID) values (?, ?, ?, 'Y', ?, ?, 1, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?)",
                id, id, name, id, id, id, id, id, id, id, id + 1, id, id, id, id, orderingStockRoom > 0 ? orderingStockRoom : null);
    }

    /**
     * A garment (type of merchandise 1) with the size type, colour, fabric, washing process and
     * registration unit its full load reads (ids id, codes code).
     */
    public static void product(long id, String code) throws Exception {
        for (String table : new String[] { "SIZETYPE", "COLOR", "FABRIC", "WASHINGPROCESS", "REGISTRATIONUNIT" }) {
            // Each of these tables is keyed by <table>_ID and has a CODE.
            exec("insert into " + table + " (" + table + "_ID, CODE) values (?, ?)", id, code);
        }
        exec("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE, ACTIVE, SIZETYPE_ID, COLOR_ID, FABRIC_ID, WASHINGPROCESS_ID, REGISTRATIONUNIT_ID, "
                + "PERCENTAGEFIRSTDELIVERY) values (?, ?, 1, 'Y', ?, ?, ?, ?, ?, 100)", id, code, id, id, id, id, id);
    }

    /** A new temporary folder. */
    public static File folder(String prefix) throws Exception {
        return Files.createTempDirectory(prefix).toFile();
    }

    /** The lines of the file that contain the text. */
    public static String lines(File file, String contains) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each matching line is followed by '|'. An empty text matches every line.
        List<String> all = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        for (String line : all) {
            if (line.contains(contains)) {
                sb.append(line).append('|');
            }
        }
        return sb.toString();
    }

    @Test
    public void leanLiftExportWritesActivePassiveStockProductSizes() throws Exception {
        // The second product has 0 volume units, so it is left out of the export.
        exec("insert into PRODUCT (PRODUCT_ID, CODE, LEGACYPRODUCTCODE, SHORTDESCRIPTION, TYPEOFMERCHANDISE, ACTIVE, RECORDPASSIVESTOCK, VOLUMEUNITS) "
                + "values (6600001, 'G17P01', 'Q17P1', 'Lift jacket', 1, 'Y', 'Y', 4), (6600002, 'G17P02', 'Q17P2', 'No volume', 1, 'Y', 'Y', 0)");
        exec("insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (6600001, ?, 'Lift jacket')", language());
        // The second size has no legacy code, so its code is used, cut to 3: "G17L" becomes "G17".
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, LEGACYSIZECODE) values (6600001, 'G17M', 'QM'), (6600002, 'G17L', null)");
        exec("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (6600001, 6600001, 1), "
                + "(6600001, 6600002, 2), (6600002, 6600001, 1)");
        File dir = folder("g17lift");
        setting("EXPDIRLEANLIFT", dir.getPath());
        run(() -> {
            Main.getBean(LeanLiftProcedures.class).exportProducts(false);
            return null;
        });
        // code 6, description 30, volume units 3, size 3 (the legacy codes, else the codes); the
        // product without volume units is left out
        assertEquals("Q17P1 Lift jacket                   004QM |Q17P1 Lift jacket                   004G17|",
                lines(new File(dir, "LEANLIFT.EXP"), "Q17"));
        // a folder that does not exist is refused
        setting("EXPDIRLEANLIFT", new File(dir, "missing").getPath());
        // The job must throw ServerArchipelException and leave the folder uncreated.
        try {
            run(() -> {
                Main.getBean(LeanLiftProcedures.class).exportProducts(false);
                return null;
            });
            fail("exported to a missing folder");
        } catch (obvatia.exceptions.ServerArchipelException e) {
            assertFalse(new File(dir, "missing").exists());
        }
    }

    /** The session's language id. */
    public static long language() {
        return AppServer.getInstance().getServerSession().getCurrentLanguage().getID();
    }

    @Test
    public void kardexShuttleExportAppendsTheOpenLinesOfThePurchaseOrder() throws Exception {
        exec("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (6600011, 66011, 'Shuttle supplier')");
        exec("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (6600011, 'G17K1', 1)");
        exec("insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (6600011, ?, 'Shuttle coat')", language());
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6600011, 'K52')");
        exec("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, SUPPLIER_ID, REMARK, ORDERDATE) "
                + "select 6600011, 6600011, STATUS_ID, 1, 6600011, 'Rush', CURRENT_DATE from STATUS where STATUSTYPE = 'PO' and CODE = '20'");
        // line 1: 5 ordered, 1 cancelled, 1 received (3 open); line 2 received completely
        exec("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, "
                + "QUANTITYCANCELLED, QUANTITYRECEIVED) values (6600011, 6600011, 6600011, 6600011, 5, 1, 1), (6600012, 6600011, 6600011, 6600011, 2, 0, 2)");
        File dir = folder("g17shuttle");
        setting("EXPDIRSTOCKHANDLING", dir.getPath());
        run(() -> {
            PurchaseOrderHeader po = new PurchaseOrderHeader(6600011L);
            Main.getBean(obvatia.dal.garment.IPDPurchaseOrderHeader.class).loadInfo(po);
            Main.getBean(GarmentService.class).exportKardexShuttle(po);
            return null;
        });
        // supplier 6, blanks 3 + 6, the last 6 digits of the order number, J, product code 6 and
        // description 30 (right-aligned), size 3, N, quantity ordered 6, blanks 24, remark 80, 3;
        // the line received completely is left out
        assertEquals(String.format("%-6s%9s%-6sJ%6s%30s%3sN%-6s%24s%80s3 |", "66011", "", "600011", "G17K1", "Shuttle coat", "K52", "5", "", "Rush"),
                lines(new File(dir, "SHUTTLE_PO.EXP"), ""));
    }

    @Test
    public void purchaseOrdersAreExportedAndSent() throws Exception {
        exec("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (6600021, 66021, 'Export supplier')");
        exec("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (6600021, 'G17E1', 1)");
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6600021, 'E52')");
        // The order starts with status code '10' and order type 0.
        exec("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, SUPPLIER_ID, ORDERDATE, ORDERTYPE, "
                + "SYSTEMUSER_ID, TIMESTAMP) select 6600021, 6600021, STATUS_ID, 1, 6600021, DATE '2026-04-01', 0, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'PO' and CODE = '10'");
        exec("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED) "
                + "values (6600021, 6600021, 6600021, 6600021, 7)");
        // the plant of the session, as every plant has, has an address (the header names it)
        exec("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (6600021, 'Plant street 1', 'Town')");
        obvatia.bl.plant.Plant plant = AppServer.getInstance().getServerSession().getCurrentBusinessUnit().getPlant();
        // The address is set only when the plant has none. The plant is then reloaded so the
        // session's plant object carries it.
        exec("update PLANT set ADDRESS_ID = 6600021 where PLANT_ID = ? and ADDRESS_ID is null", plant.getID());
        run(() -> {
            Main.getBean(obvatia.dal.plant.IPDPlant.class).loadInfo(plant);
            return null;
        });
        File dir = folder("g17po");
        setting("EXPDIRPURCHASEORDER", dir.getPath());
        run(() -> {
            Main.getBean(ExportPurchaseOrders.class).exportPurchaseOrders(null, new java.util.ArrayList<Object>(java.util.Arrays.asList(6600021L)));
            return null;
        });
        File[] files = dir.listFiles();
        // One order gives one file.
        assertEquals(1, files.length);
        // a header record (order number, order date) and a line record: line 1 of the order, the
        // product code zero-padded to 12, the size padded to 10, the quantity to 4
        String[] records = lines(files[0], "").split("\\|");
        assertEquals(2, records.length);
        assertTrue(records[0], records[0].startsWith("HM06600021 04/01/2026"));
        // "G17E1" is padded with 7 zeros to 12, "E52" with blanks to 10, and 7 becomes "0007".
        assertTrue(records[1], records[1].startsWith("L000106600021 04/01/2026" + String.format("%169s", "") + "0000000G17E1E52       0007"));
        // the new order is sent now, with the export batch of today
        assertEquals("20 1 1|", values("select S.CODE, case when P.EXPORTBATCHNUMBER > 0 then 1 else 0 end, case when P.EXPORTDATE = CURRENT_DATE then 1 else 0 end from PURCHASEORDERHEADER P join STATUS S on S.STATUS_ID = P.STATUS_ID "
                + "where P.PURCHASEORDERHEADER_ID = 6600021"));
    }

    @Test
    public void webOrderingSupplierGetsAFilePerOrderAndTheOrderIsSent() throws Exception {
        // supplier with file layout 2 (web ordering); line 1: 6 ordered, 1 cancelled; line 2: size
        // code of two parts
        exec("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, FILELAYOUT) values (6600031, 66031, 'Web supplier', 2)");
        exec("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, SUPPLIER_ID, ORDERDATE, "
                + "SYSTEMUSER_ID, TIMESTAMP) select 6600031, 31, STATUS_ID, 1, 6600031, DATE '2026-04-01', 1, CURRENT_TIMESTAMP from STATUS "
                + "where STATUSTYPE = 'PO' and CODE = '10'");
        exec("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, QUANTITYORDERED, "
                + "QUANTITYCANCELLED) values (6600031, 6600031, 'SP-31', 'XL', 6, 1), (6600032, 6600031, 'SP-32', '36/32', 2, 0)");
        File dir = folder("g17web");
        // The folder is passed directly, so no plant setting is needed.
        run(() -> {
            PurchaseOrderHeader po = new PurchaseOrderHeader(6600031L);
            Main.getBean(obvatia.dal.garment.IPDPurchaseOrderHeader.class).loadInfo(po);
            // The supplier (for its file layout) and the status are loaded onto the order before
            // sending.
            Main.getBean(obvatia.dal.product.IPDSupplier.class).loadInfo(po.getSupplier());
            Main.getBean(obvatia.dal.delivery.IPDStatus.class).loadInfo(po.getStatus());
            Main.getBean(GarmentService.class).sendPurchaseOrdersByFile(null, new java.util.ArrayList<PurchaseOrderHeader>(java.util.Arrays.asList(po)), false,
                    dir.getPath());
            return null;
        });
        // the order number, then per line the supplier's product code, the size code in two
        // columns and the quantity still ordered
        assertEquals("31|SP-31,XL,,5|SP-32,36,32,2|", lines(new File(dir, "PO    31.CSV"), ""));
        assertEquals("20 1|", values("select S.CODE, case when P.EXPORTDATE = CURRENT_DATE then 1 else 0 end from PURCHASEORDERHEADER P "
                + "join STATUS S on S.STATUS_ID = P.STATUS_ID where P.PURCHASEORDERHEADER_ID = 6600031"));
    }
}
