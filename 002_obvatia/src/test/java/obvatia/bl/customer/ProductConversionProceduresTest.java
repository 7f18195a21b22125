/*
 * Inserts product conversion fixtures into the test database, runs the conversion procedure for
 * one customer at a time inside a nested server session and transaction, and checks the resulting
 * rows with plain SQL. Class setup starts the test server, opens the nested session and adds two
 * phase in/out customers; some tests add their own customers before converting. Each has product
 * lines, a conversion and its size and finishing method mappings, and the two setup customers also
 * get a distribution point line and a standard delivery. convert opens a logged transaction, puts
 * business unit 1 on the session if none is set, and always ends and releases the transaction.
 * query flattens a result into a string for the assertions, and teardown clears the business unit
 * only if convert set it.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.plant.IPDBusinessUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: product conversion run (ProductConversionProcedures.convertProductsForCustomer) inside the
 * server session and a transaction of it, as a client run of the conversion does: a phase in/out
 * conversion links the distribution point's phase-out line to a phase-in line of the new product
 * and moves the standard delivery to it; customers 44003xx, products U4P*.
 */
public class ProductConversionProceduresTest {

    /**
     * Set by convert when it put business unit 1 on the server session, so endSession clears only
     * a value this class set; static so it holds across all tests.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Every convert call reads the current system user and the server session, so this nested
        // session must exist before any test runs; endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // A merge keyed on REASONCODE_ID updates an existing row with this id instead of
            // failing on a duplicate key.
            st.executeUpdate("merge into REASONCODE (REASONCODE_ID, CODE, PHASEINOUTPRODUCTS) key (REASONCODE_ID) values (4400301, 'U4PIO', 'Y')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4400301, 'U4M')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4400301, 'U4F')");
            for (int p = 1; p <= 4; p++) {
                // The id is built by string concatenation, so p = 1 gives 4400301 and code U4P1;
                // this works only while p stays a single digit.
                st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (440030" + p + ", 'U4P" + p + "')");
            }
            for (int c = 1; c <= 2; c++) {
                // The customer id is reused as its number and as the department, distribution
                // point, standard delivery and line ids, which the assertions rely on.
                long cust = 4400300 + c;
                st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (" + cust + ", " + cust + ", 'Conversion customer', 'Y')");
                st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (" + cust + ", " + cust + ", 1, 'Ward', 'Y')");
                st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (" + cust + ", " + cust + ", 1, 'DP', 'Y')");
                // c = 1 gives source 4400301 and destination 4400302; c = 2 gives source 4400303
                // and destination 4400304, the product the second test expects on its phase-in
                // line.
                long source = 4400300 + 2 * c - 1;
                long dest = source + 1;
                // source line and (reused) destination line of the customer; the source is delivered at the point
                plpc(st, cust * 10 + 1, cust, source);
                // Customer line ids are cust * 10 + 1 and + 2, e.g. 44003011 and 44003012 for
                // customer 4400301.
                plpc(st, cust * 10 + 2, cust, dest);
                // The distribution point line uses size and finishing method 4400301, the same
                // values the conversion's size and finishing method mappings use as their source.
                st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                        + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (" + cust + ", " + (cust * 10 + 1) + ", " + cust + ", " + source + ", 4400301, 4400301, 1)");
                st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (" + cust + ", " + cust + ")");
                // Active from 2026-01-01; the first test expects a delivery line on the phase-in
                // line that becomes active on 2026-08-01, the conversion's start date.
                st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) "
                        + "values (" + cust + ", " + cust + ", " + cust + ", DATE '2026-01-01', DATE '9999-12-31')");
                // Category 1 is the phase in/out case here, while the garment test uses 0; status
                // 0 is pending, and the first test expects 1 after conversion.
                st.executeUpdate("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID, PRODUCTCATEGORY, "
                        + "CUSTOMERSELECTION, STARTDATE, STATUS) values (" + cust + ", " + cust + ", " + source + ", " + dest + ", 1, 0, DATE '2026-08-01', 0)");
                st.executeUpdate("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID) "
                        + "values (" + cust + ", " + cust + ", 4400301, 4400301)");
                // Without this finishing method mapping the conversion would convert nothing, as
                // the last test shows.
                st.executeUpdate("insert into PRODUCTCONVERSIONFM (PRODUCTCONVERSIONFM_ID, PRODUCTCONVERSION_ID, SOURCEFINISHINGMETHOD_ID, DESTINATIONFINISHINGMETHOD_ID) "
                        + "values (" + cust + ", " + cust + ", 4400301, 4400301)");
            }
        }
    }

    /**
     * Adds an open customer product line with size and finishing method 4400301, active from
     * 2026-01-01 to 9999-12-31.
     */
    private static void plpc(Statement st, long id, long customer, long product) throws Exception {
        st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
                + "DATEINACTIVE) values (" + id + ", " + customer + ", " + product + ", 4400301, 4400301, DATE '2026-01-01', DATE '9999-12-31')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /** Runs the final conversion of the customer's pending conversions. */
    static void convert(long customer) throws Exception {
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "ProductConversionProceduresTest", "test");
        AppServer.startNestedTransaction(trans);
        try {
            // Only the first convert call finds no business unit; later calls reuse the one set
            // here.
            if (AppServer.getInstance().getServerSession().getCurrentBusinessUnit() == null) {
                BusinessUnit bu = new BusinessUnit(1L);
                Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
                AppServer.getInstance().getServerSession().setBusinessUnit(bu);
                businessUnitSet = true;
            }
            // The customer id limits the run to that customer's conversions, so each test affects
            // only its own fixtures.
            Main.getBean(ProductConversionProcedures.class).convertProductsForCustomer(null, "PRODUCTCONVERSION", false, 0, customer);
        } finally {
            // Inside finally, so the nested transaction is ended and then released even when the
            // conversion throws.
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
    }

    /**
     * Joins the columns of each row with commas and ends each row with ';'. Rows (-5,0) and (5,1)
     * give "-5,0;5,1;", no rows give "", and a null column appears as "null".
     */
    static String query(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    sb.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                sb.append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void phaseOutLineIsLinkedToAPhaseInLineOfTheNewProduct() throws Exception {
        convert(4400301);
        // the phase-in line of the new product at the point, and the phase-out link to it
        assertEquals("4400302,4400301;", query("select PLDP.PRODUCT_ID, POC.PHASEOUTCPL_ID from PHASEOUTCPL POC join PRODUCTLISTPERDISTRIBPOINT PLDP "
                + "on PLDP.PRODUCTLISTPERDISTRIBPOINT_ID = POC.PHASEINPLDP_ID where POC.PHASEOUTCPL_ID = 4400301"));
        // One conversion line record is expected for the phase-out distribution point line, with a
        // new rental quantity of 0 because none was entered.
        assertEquals("4400301,0;", query("select PRODUCTLISTPERDISTRIBPOINT_ID, NEWRENTALQUANTITY from PRODUCTCONVERSIONCPL where PRODUCTCONVERSION_ID = 4400301"));
        // the delivery moves to the phase-in line from the conversion's start date
        assertEquals("2026-08-01;", query("select to_char(SDL.DATEACTIVE, 'YYYY-MM-DD') from STANDARDDELIVERYLINE SDL join PHASEOUTCPL POC on POC.PHASEINPLDP_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
                + "where POC.PHASEOUTCPL_ID = 4400301"));
        // Status goes from 0 to 1 once the conversion has run.
        assertEquals("1;", query("select STATUS from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = 4400301"));
    }

    /**
     * A phase-out line already linked is linked again to the new phase-in line; the rental quantity
     * entered for the phase-in product becomes a rent quantity variation (+ and -) on the start
     * date; the line counts as phase-out product only from the start date on; and the conversion
     * then cannot be deleted (rental quantity assigned).
     */
    @Test
    public void rentalQuantityOfThePhaseInProductIsVariedAndBlocksTheDelete() throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into PHASEOUTCPL (PHASEOUTCPL_ID, PHASEINPLDP_ID, SYSTEMUSER_ID, TIMESTAMP) values (4400302, 4400399, 1, CURRENT_TIMESTAMP)");
            // Enters a rental quantity of 5 for the second customer's distribution point line
            // before conversion.
            st.executeUpdate("insert into PRODUCTCONVERSIONCPL (PRODUCTCONVERSIONCPL_ID, PRODUCTCONVERSION_ID, PRODUCTLISTPERDISTRIBPOINT_ID, NEWRENTALQUANTITY) "
                    + "values (4400302, 4400302, 4400302, 5)");
        }
        convert(4400302);
        assertEquals("4400304;", query("select PLDP.PRODUCT_ID from PHASEOUTCPL POC join PRODUCTLISTPERDISTRIBPOINT PLDP "
                + "on PLDP.PRODUCTLISTPERDISTRIBPOINT_ID = POC.PHASEINPLDP_ID where POC.PHASEOUTCPL_ID = 4400302"));
        // Ordered by amount, so the -5 row (UPDATERENTQTY 0) comes before the +5 row
        // (UPDATERENTQTY 1), both dated on the start date 2026-08-01.
        assertEquals("-5,0;5,1;", query("select AMOUNT, UPDATERENTQTY from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 4400302 and PRODUCT_ID = 4400304 "
                + "and to_char(DELIVERYDATE, 'YYYY-MM-DD') = '2026-08-01' order by AMOUNT"));

        // The DAL and service calls below need their own nested transaction, because convert has
        // already ended its one.
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "ProductConversionProceduresTest", "test");
        AppServer.startNestedTransaction(trans);
        try {
            IPDProductConversionCPL pd = Main.getBean(IPDProductConversionCPL.class);
            // The two calls differ only in the date: 2026-08-15 is after the start date 2026-08-01
            // and returns 1, while 2026-07-31 is the day before it and returns 0.
            assertEquals(1, pd.getPhaseOutConversionProduct(4400303, 4400301, 4400301, 4400302, Date.valueOf("2026-08-15")));
            assertEquals(0, pd.getPhaseOutConversionProduct(4400303, 4400301, 4400301, 4400302, Date.valueOf("2026-07-31")));
            // The call returns 1, yet the following count still finds the conversion row.
            assertEquals(1, Main.getBean(GarmentService.class).deleteProductConversion(4400302));
        } finally {
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
        assertEquals("1;", query("select count(*) from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = 4400302"));
    }

    /**
     * A garment conversion (no phase in/out) gives the wearer a wearer inventory of the new product
     * from the start date, in the size the conversion's record for that wearer inventory sets
     * instead of the converted size, and links the old inventory to it.
     */
    @Test
    public void wearerInventoryIsConvertedInTheSizeSetForTheWearer() throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // This second size is the one the wearer's conversion record asks for, instead of the
            // 4400301 that the size mapping would give.
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4400302, 'U4L')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (4400305, 'U4P5')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (4400306, 'U4P6')");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (4400303, 4400303, 'Garment customer', 'Y')");
            plpc(st, 44003031, 4400303, 4400305);
            plpc(st, 44003032, 4400303, 4400306);
            st.executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (4400303, 4400303, 7, 'Converted wearer')");
            st.executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (4400303, 4400303, 1)");
            // The wearer holds the source product 4400305 in size 4400301 from 2026-01-01.
            st.executeUpdate("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
                    + "MAXINVENTORY) values (4400303, 4400303, 4400305, 4400301, 4400301, DATE '2026-01-01', 4)");
            // Category 0 marks a garment conversion with no phase in/out, starting on 2026-09-01.
            st.executeUpdate("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID, PRODUCTCATEGORY, "
                    + "CUSTOMERSELECTION, STARTDATE, STATUS) values (4400303, 4400303, 4400305, 4400306, 0, 0, DATE '2026-09-01', 0)");
            st.executeUpdate("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID) "
                    + "values (4400303, 4400303, 4400301, 4400301)");
            st.executeUpdate("insert into PRODUCTCONVERSIONFM (PRODUCTCONVERSIONFM_ID, PRODUCTCONVERSION_ID, SOURCEFINISHINGMETHOD_ID, DESTINATIONFINISHINGMETHOD_ID) "
                    + "values (4400303, 4400303, 4400301, 4400301)");
            // Sets destination size 4400302 for this one wearer inventory, taking precedence over
            // the size mapping.
            st.executeUpdate("insert into PRODUCTCONVWRINVENTORY (PRODUCTCONVWRINVENTORY_ID, PRODUCTCONVERSION_ID, WEARERINVENTORY_ID, DESTINATIONSIZEDEFINITION_ID) "
                    + "values (4400303, 4400303, 4400303, 4400302)");
        }
        convert(4400303);
        // The new inventory must have product 4400306, size 4400302 and start date 2026-09-01, and
        // the old inventory must be linked to it.
        assertEquals("4400306,4400302,2026-09-01;", query("select WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, to_char(WI.DATEACTIVE, 'YYYY-MM-DD') from PHASEOUTWEARERINVENTORY POWI "
                + "join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = POWI.PHASEINWEARERINVENTORY_ID where POWI.PHASEOUTWEARERINVENTORY_ID = 4400303"));
    }

    /** A conversion without finishing method mapping converts nothing and stays pending. */
    @Test
    public void conversionWithoutFinishingMethodsStaysPending() throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (4400304, 4400304, 'Pending customer', 'Y')");
            // The customer has a line for product 4400301 and the conversion has a size mapping,
            // but no finishing method mapping is inserted.
            plpc(st, 44003041, 4400304, 4400301);
            st.executeUpdate("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID, PRODUCTCATEGORY, "
                    + "CUSTOMERSELECTION, STARTDATE, STATUS) values (4400304, 4400304, 4400301, 4400302, 0, 0, DATE '2026-08-01', 0)");
            st.executeUpdate("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID) "
                    + "values (4400304, 4400304, 4400301, 4400301)");
        }
        convert(4400304);
        // Status stays 0 (pending), and the next check confirms that no conversion lines were
        // written.
        assertEquals("0;", query("select STATUS from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = 4400304"));
        assertEquals("0;", query("select count(*) from PRODUCTCONVERSIONLINE where PRODUCTCONVERSION_ID = 4400304"));
    }
}
