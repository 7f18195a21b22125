/*
 * Runs three kinds of customer procedure as the client would: ending a contract customer's
 * contract, replacing sales persons by zip code, and printing order forms as text and as XML. The
 * class setup loads business unit 1 and plant 1 in a short server session. It then starts a dummy
 * session carrying that business unit and a workstation, and every test runs in it. Each procedure
 * call is wrapped in its own TestServer.inTransaction. Rows go in as plain SQL through exec, and
 * results are read back with value, from the print jobs folder or from a temporary export folder.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: customer procedures the client hands to their method-object beans (a contract customer's
 * contract ended, sales persons reassigned, order forms printed), run in a session of business
 * unit 1, each call in a transaction of its own. Ids 67001xx, codes G19*.
 */
public class CustomerProcedureJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The dummy session is created here but started only after the business unit is loaded,
        // because that load runs in the server session.
        Session session = AppServer.getInstance().createDummySession(null);
        BusinessUnit bu = new BusinessUnit(1L);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // loadInfo fills bu and the plant inside a transaction; the lambda returns null only
        // because inTransaction expects a value.
        TestServer.inTransaction(() -> {
            Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
            Plant plant = new Plant(1L);
            Main.getBean(IPDPlant.class).loadInfo(plant);
            bu.setPlant(plant);
            return null;
        });
        // The server session is ended so that the dummy session, not the server session, is the
        // one the tests run in.
        AppServer.endNestedSession();
        session.setBusinessUnit(bu);
        // The workstation code G19-WS is what the ASCII test later looks for in the print job file
        // name.
        obvatia.bl.applicationaccess.Workstation ws = new obvatia.bl.applicationaccess.Workstation(6700101L);
        ws.setCode("G19-WS");
        session.setWorkstation(ws);
        AppServer.startNestedSession(session);
        // Customer 6700101 is its own master account and is the customer of the contract and sales
        // person tests.
        exec("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (6700101, 6700101, 'G19 customer', 1, 6700101)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Runs the statements in order on one connection and statement; a failing statement throws and
     * skips the rest.
     */
    static void exec(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Answers the first column of the first row as a string, or null when there is no row; any
     * further rows are ignored.
     */
    static String value(String sql) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A contract with a customer from the start date on, its price list and purchase order. */
    private static ContractCustomer contractCustomer(long id, String start) throws Exception {
        // All ids derive from id: contract id, contract customer id + 1, price list line id + 2,
        // general price list id + 3, price list per customer id + 4, purchase order id + 5; for
        // 6700110 that gives 6700111 and 6700114, the ids asserted on.
        exec("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + id + ", 'G19C" + id
                + "', 'G19 contract', DATE '2025-01-01', DATE '2099-12-31', 1, CURRENT_TIMESTAMP)",
                "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (" + (id + 1) + ", " + id
                        + ", 6700101, DATE '" + start + "', DATE '2099-12-31')",
                "insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, PRICETYPE) values (" + (id + 2) + ", "
                        + id + ", " + (id + 3) + ", DATE '2025-01-01', DATE '2099-12-31', 2)",
                "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, DATEACTIVE, DATEINACTIVE) values ("
                        + (id + 4) + ", 6700101, " + (id + 3) + ", 2, DATE '" + start + "', DATE '2099-12-31')",
                "insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE) values (" + (id + 5)
                        + ", " + id + ", 'G19PO', DATE '2025-01-01', DATE '2099-12-31')",
                "insert into CONTRACTPOCUSTOMER (CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE) values (" + (id + 5) + ", " + (id + 1)
                        + ", DATE '" + start + "', DATE '2099-12-31')");
        // The object carries only the ids and the start date of the rows just inserted.
        ContractCustomer cc = new ContractCustomer(id + 1);
        cc.setContract(new Contract(id));
        cc.setCustomer(new Customer(6700101L));
        cc.setStartDateCustomerContract(java.sql.Date.valueOf(start));
        return cc;
    }

    /**
     * The end date is passed as a long date; initialize has to run before doProcess, both inside
     * the same transaction.
     */
    private static void endContract(ContractCustomer cc, String end) throws Exception {
        TestServer.inTransaction(() -> {
            ProcessEndCustomerContract process = Main.getBean(ProcessEndCustomerContract.class);
            process.initialize(new CallbackObject("G19-end"), cc, ABSUtil.fromDateToLong(java.sql.Date.valueOf(end)));
            process.doProcess();
            return null;
        });
    }

    @Test
    public void contractOfTheCustomerEnds() throws Exception {
        // The customer starts on 2025-03-01, before the end date, so its rows are expected to be
        // cut off at the end date rather than removed.
        endContract(contractCustomer(6700110, "2025-03-01"), "2026-06-30");
        // the contract customer, its price list lines and its purchase order link end on the end date
        assertEquals("2026-06-30", value("select to_char(ENDDATE, 'YYYY-MM-DD') from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 6700111"));
        // Id 6700114 is the price list per customer row, id + 4 of contract 6700110.
        assertEquals("2026-06-30", value("select to_char(DATEINACTIVE, 'YYYY-MM-DD') from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 6700114"));
        assertEquals("2026-06-30", value("select to_char(ENDDATE, 'YYYY-MM-DD') from CONTRACTPOCUSTOMER where CONTRACTCUSTOMER_ID = 6700111"));

        // a contract customer that would only start after the end date is removed with its lines
        endContract(contractCustomer(6700120, "2026-09-01"), "2026-06-30");
        // Start 2026-09-01 lies after the end 2026-06-30, so a count of 0 is expected in each of
        // the three tables.
        assertEquals("0", value("select count(*) from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 6700121"));
        assertEquals("0", value("select count(*) from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 6700124"));
        assertEquals("0", value("select count(*) from CONTRACTPOCUSTOMER where CONTRACTCUSTOMER_ID = 6700121"));
    }

    /** Zip codes starting with 6701 (2), replacing the current sales person only (2), as a test or definitive run. */
    private static void updateSalesPerson(boolean definitive) throws Exception {
        // The old employee 6700101 (OLDREP) is replaced by 6700102 (NEWREP); definitive chooses
        // between a test run and a real run.
        TestServer.inTransaction(() -> {
            Main.getBean(UpdateSalesPerson.class).updateSalesPerson(new ProxyCallbackProgressListener(new CallbackObject("G19-sp")), 2, "6701", 2, 6700101,
                    "OLDREP", 6700102, "NEWREP", definitive, "G19");
            return null;
        });
    }

    @Test
    public void salesPersonIsReplacedForTheCustomersOfTheZipCode() throws Exception {
        // The visit address zip 6701AB starts with the prefix 6701, so customer 6700101 qualifies.
        // The activity, product group and product rows tie the product line to the customer.
        exec("insert into ADDRESS (ADDRESS_ID, STREET, CITY, ZIPCODE) values (6700101, 'G19 street', 'G19 town', '6701AB')",
                "update CUSTOMER set VISITADDRESS_ID = 6700101 where CUSTOMER_ID = 6700101",
                "insert into ACTIVITY (ACTIVITY_ID, CODE) values (6700101, 'G19A')",
                "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID) values (6700101, 6700101)",
                "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (6700101, 'G19G', 6700101)",
                "insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID) values (6700101, 6700101)",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, PRODUCTGROUP_ID) values (6700101, 'G19P', 'Y', 6700101)",
                "insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, SEARCHNAME) values (6700101, 6701, 'OLDREP')",
                "insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, SEARCHNAME) values (6700102, 6702, 'NEWREP')",
                "insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, SEARCHNAME) values (6700103, 6703, 'OTHERREP')",
                "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SALESEMPLOYEE_ID,"
                        + " DATEACTIVE, DATEINACTIVE) values (6700101, 6700101, 6700101, 1, 1, 6700101, DATE '2025-01-01', DATE '2099-12-31')",
                // the line of another sales person stays with him
                "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SALESEMPLOYEE_ID,"
                        + " DATEACTIVE, DATEINACTIVE) values (6700102, 6700101, 6700101, 2, 1, 6700103, DATE '2025-01-01', DATE '2099-12-31')");
        // a test run lists the lines but leaves them with their sales person
        updateSalesPerson(false);
        // After the test run the line still belongs to OLDREP.
        assertEquals("6700101", value("select SALESEMPLOYEE_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 6700101"));
        // The definitive run moves the OLDREP line to NEWREP.
        updateSalesPerson(true);
        assertEquals("6700102", value("select SALESEMPLOYEE_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 6700101"));
        assertEquals("6700103", value("select SALESEMPLOYEE_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 6700102"));
    }

    /**
     * A route control of today whose one stop is a customer ordering by order form, with a weighing
     * category, a product ordered via the web and a department at the stop's delivery point.
     */
    private static obvatia.bl.billing.RouteControl orderFormRoute(long id) throws Exception {
        // All rows derive from id: the route and stop use id, and the return route uses id + 1.
        // The route prints order forms (PRINTORDERFORM 1), and the customer uses communication
        // method code ORDER and legacy number "L" + id.
        exec("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (" + id + ", 'ORDER')",
                "insert into ADDRESS (ADDRESS_ID, STREET, CITY, ZIPCODE) values (" + id + ", 'Order street 1', 'G19 town', '6702')",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, COMMUNICATIONMETHOD_ID, VISITADDRESS_ID,"
                        + " LEGACYCUSTOMERNUMBER) values (" + id + ", " + id + ", 'G19 order customer', 1, " + id + ", " + id + ", " + id + ", 'L" + id + "')",
                "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PRINTORDERFORM) values (" + id + ", 67, 'G19 route', 1)",
                "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (" + id + ", " + id + ", DATE '2026-06-01')",
                "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CODE, DESCRIPTION, DELIVERYADDRESS_ID) values (" + id + ", 'G19DP', 'Kitchen', " + id + ")",
                // the route stop of the customer, returned on a route of its own
                "insert into DAY (DAY_ID, DAYNUMBER) values (" + id + ", 2)",
                "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID) values (" + (id + 1) + ", 68, 'G19 return route', 1, " + id + ")",
                "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER) values (" + id + ", " + id + ", "
                        + (id + 1) + ", " + id + ", " + id + ", 3)",
                "insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, STOPNUMBER, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STATUS) values (" + id + ", " + id + ", "
                        + id + ", 3, " + id + ", " + id + ", 0)",
                "insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, LEGACYWEIGHINGCATEGORYCODE) values (" + id + ", 'G19W', 'OLDW')",
                "insert into WEIGHINGCATEGORY_DESC (WEIGHINGCATEGORY_ID, LANGUAGE_ID, DESCRIPTION) values (" + id + ", 1, 'Flat linen')",
                "insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID) values (" + id + ", " + id + ", " + id + ")",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (" + id + ", 'G19O', 'Y')",
                "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (" + id + ", 1, 'Apron')",
                "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                        + " DATEACTIVE, DATEINACTIVE) values (" + id + ", " + id + ", " + id + ", 1, 1, DATE '2025-01-01', DATE '2099-12-31')",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (" + id + ", " + id + ", 4, 'Restaurant', 'Y')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (" + id + ", " + id
                        + ", " + id + ", 1, 'Y')");
        // The object mirrors the inserted rows: route number 67, order form flag 1 and the driving
        // date of the route control.
        obvatia.bl.billing.RouteControl rc = new obvatia.bl.billing.RouteControl(id);
        obvatia.bl.delivery.Route route = new obvatia.bl.delivery.Route(id);
        route.setRouteNumber(67);
        route.setPrintOrderForm(1);
        rc.setRoute(route);
        rc.setDrivingDate(java.sql.Date.valueOf("2026-06-01"));
        return rc;
    }

    @Test
    public void asciiOrderFormIsWrittenToThePrintJobs() throws Exception {
        // Id 6700130 keeps these rows apart from the XML test's 6700140.
        obvatia.bl.billing.RouteControl rc = orderFormRoute(6700130);
        TestServer.inTransaction(() -> {
            Main.getBean(PrintASCIIOrderForm.class).printOrderFormReportsForRouteControls(new java.util.ArrayList<>(java.util.Arrays.asList(rc)));
            return null;
        });
        // Files are picked from print jobs folder P1 by the OrderForm prefix and the workstation
        // code G19-WS, and exactly one is expected.
        java.io.File[] files = new java.io.File(obvatia.util.ABSFolders.getInstance().getPrintJobsFolder("P1")).listFiles((d, n) -> n.startsWith("OrderForm") && n.contains("G19-WS"));
        assertEquals(1, files.length);
        // The text is read as ISO-8859-1 and split on CRLF, the line break the report is expected
        // to use.
        String text = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        java.util.List<String> lines = java.util.Arrays.asList(text.split("\r\n"));
        // the header: customer number (grouped, in eight places) and legacy number, name, delivery point and address, twice side by side
        assertTrue(lines.get(1), lines.get(1).startsWith("6.700.13  L6700130"));
        assertTrue(lines.get(2), lines.get(2).trim().startsWith("G19 order customer") && lines.get(2).trim().endsWith("G19 order customer"));
        assertTrue(lines.get(5), lines.get(5).trim().startsWith("6702 G19 town"));
        // the detail: the department beside the weighing category in the plant's language, then its legacy code, then the product
        int wc = lines.indexOf(lines.stream().filter(l -> l.contains("G19W Flat linen")).findFirst().get());
        // Only one or more spaces may separate the department from the weighing category.
        assertTrue(lines.get(wc), lines.get(wc).trim().matches("4 Restaurant +G19W Flat linen"));
        assertEquals("OLDW", lines.get(wc + 1).trim());
        assertEquals("G19O Apron", lines.get(wc + 3).trim());
        // The last line break is followed by a form feed character (char 12).
        assertTrue(text.endsWith("\r\n" + (char) 12));
    }

    @Test
    public void xmlOrderFormIsWrittenToTheFolderOfTheSetting() throws Exception {
        obvatia.bl.billing.RouteControl rc = orderFormRoute(6700140);
        // A fresh temporary folder, so the listing below sees only this test's export.
        java.io.File folder = java.nio.file.Files.createTempDirectory("g19-orderform").toFile();
        try (Connection con = TestServer.connection()) {
            // The folder path is stored as setting EXPDIRXMLORDERFORM for business unit 1, and the
            // settings list is then rebuilt so the running server reads the new value.
            TestServer.setting(con, 1, "EXPDIRXMLORDERFORM", folder.getAbsolutePath(), "S");
        }
        AppServer.getInstance().buildSystemSettingsList();
        // The boolean answer is kept and asserted after the file is read.
        boolean exported = TestServer.inTransaction(() -> Main.getBean(PrintXMLOrderForm.class).exportOrderFormReportsToXML(rc, "PRINTER-G19",
                new java.util.ArrayList<>(java.util.Arrays.asList(6700140L))));
        // The folder was empty before, so its one file is the export for the single stop.
        java.io.File[] files = folder.listFiles();
        assertEquals(1, files.length);
        String text = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(exported);
        // one file per stop: business unit, time, route, stop, customer and delivery point in its name
        assertTrue(files[0].getName(), files[0].getName().endsWith("_67_3_6700140_G19DP.XML"));
        // Each fragment is checked with contains, so the order of the elements and the whitespace
        // between them are not tested.
        for (String line : new String[] { "<PrintLocation>PRINTER-G19</PrintLocation>", "<CustomerNrOld>L6700140</CustomerNrOld>", "<ZipCode>6702</ZipCode>",
                "<WeighingCategory Code=\"G19W\">", "<Description>Flat linen</Description>", "<Remark>OLDW</Remark>", "<Product Code=\"G19O\">Apron</Product>",
                "<Department Nr=\"4\">Restaurant</Department>" }) {
            assertTrue(line, text.contains(line));
        }
    }
}
