/*
 * Runs the work order generator for a wearer in a dummy session of business unit 1 and checks the
 * stored results with plain JDBC queries. The class setup makes plant 1, its business unit and a
 * nested session, then inserts the shared master data: a customer, a shirt and an emblem product,
 * an emblem template with two lines, and one wearer whose single inventory line carries that
 * template. Each test calls WorkOrderGenerator.generateWorkOrders inside TestServer.inTransaction
 * and reads the rows back. The setup rows stay in place for both tests, so the second test adds
 * its own wearer with new ids.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: generating the work order of a wearer whose inventory line carries an emblem template
 * (WorkOrderGenerator.generateWorkOrders in a session of business unit 1; PDEmblemTemplate,
 * PDEmblemTemplateLine): the line gets the template and one emblem per template line. Ids 45003xx, codes G4*.
 */
public class WorkOrderGeneratorEmblemTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Plant and business unit exist only as in-memory objects with id 1; attaching them to a
        // dummy session lets generation run as business unit 1 without touching the server
        // session.
        obvatia.bl.plant.Plant plant = new obvatia.bl.plant.Plant(1L);
        plant.setCode("P1");
        obvatia.bl.session.Session session = AppServer.getInstance().createDummySession(plant);
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(1L);
        bu.setPlant(plant);
        session.setBusinessUnit(bu);
        // From here until endNestedSession in endSession, the service calls use this session.
        AppServer.startNestedSession(session);
        // The '*' size is added only when no size with that code exists, so a database that
        // already has one does not fail on a duplicate; the rest of the statements run in order
        // and stop at the first failure.
        execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 4500309, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')",
                "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (4500301, 'G4Q', 45)",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, QUALITYGRADE_ID) values (4500301, 4500301, 'G4 customer', 1, 4500301, 4500301)",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (4500301, 'G4SHIRT', 'Y'), (4500302, 'G4EMB', 'Y')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4500301, 'G4M')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (4500301, 'G4F', 'Y')",
                "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) "
                        + "values (4500301, 4500301, 4500301, 4500301, 4500301, DATE '2020-01-01')",
                "insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, GARMENTREASON) values (4500301, 'G4RC', 1, 'Y')",
                "insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE, DESCRIPTION, ACTIVE, CUSTOMER_ID) values (4500301, 'G4ET', 'Logo and name', 'Y', 4500301)",
                // a logo, two per garment, and a name embroidered with the wearer's lettering (emblem type 2)
                "insert into EMBLEMTEMPLATELINE (EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATE_ID, PRODUCT_ID, QTYPERGARMENT, ATTACHMENTBY, EMBROIDERYLETTERING, EMBLEMTYPE, "
                        + "EMBROIDERYLETTERINGLINE1) values (4500301, 4500301, 4500302, 2, 1, 'N', 0, null), (4500302, 4500301, 4500302, 1, 2, 'Y', 2, 'TEMPLATE TEXT')",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (4500301, 4500301, 1, 'G4 wearer', 'N')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, EMBROIDERYLETTERINGLINE1) values (4500301, 4500301, 1, 'JANE G4')",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY, "
                        + "DATEACTIVE, DATEINACTIVE, EMBLEMTEMPLATE_ID, PERSONALIZEDGARMENT) values (4500301, 4500301, 4500301, 4500301, 4500301, 3, 0, DATE '2020-01-01', "
                        + "DATE '2099-12-31', 4500301, 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * All statements share one connection and one Statement. An exception leaves the remaining
     * statements unrun.
     */
    private static void execute(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Joins the columns of a row with blanks and ends each row with '|'. A row (4500301, 3) gives
     * "4500301 3|". A SQL NULL comes back from getString as null and is appended as the text
     * "null".
     */
    private static String values(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    sb.append(rs.getString(i)).append(i < n ? " " : "|");
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void workOrderLineGetsTheEmblemsOfTheTemplate() throws Exception {
        Date today = new Date(System.currentTimeMillis());
        // The result of generateWorkOrders is returned through inTransaction, so the work order
        // list can be read after the transaction ends.
        WorkOrderGenerationResult result = TestServer.inTransaction(() -> Main.getBean(WorkOrderGenerator.class).generateWorkOrders(null, new Wearer(4500301), "G4REF",
                today, today, new ReasonCode(4500301), 1, false, false, false, null, false, 0, 0, "G4 remark", 0, null, null, -1, false, 0, 0, 1, null, -999,
                false, null));
        // The generator's error message is the assertion message, so a failure shows why no single
        // work order came out.
        assertEquals(result.getErrorMessage(), 1, result.getWorkOrderList().size());
        long woID = ((WorkOrder) result.getWorkOrderList().get(0)).getID();
        // The ordered 3 matches the inventory line's maximum of 3 with 0 in circulation, and the
        // line keeps the template 4500301.
        assertEquals("4500301 3|", values("select EMBLEMTEMPLATE_ID, QUANTITYORDERED from WORKORDERLINE where WORKORDER_ID = " + woID));
        // Emblem quantities are the per-garment count times 3: 2×3=6 for the logo and 1×3=3 for
        // the name. The name's text comes from the employment ('JANE G4') and not from the
        // template ('TEMPLATE TEXT'). Ordering by template line keeps the expected string stable.
        assertEquals("4500301 6 1 N null|4500302 3 2 Y JANE G4|", values("select WOLE.EMBLEMTEMPLATELINE_ID, WOLE.QTYREQUESTED, WOLE.ATTACHMENTBY, "
                + "WOLE.EMBROIDERYLETTERING, WOLE.EMBROIDERYLETTERINGLINE1 from WORKORDERLINEEMBLEM WOLE, WORKORDERLINE WOL where WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID "
                + "and WOL.WORKORDER_ID = " + woID + " order by WOLE.EMBLEMTEMPLATELINE_ID"));
    }

    @Test
    public void eachEmploymentOfTheWearerGetsItsWorkOrder() throws Exception {
        // The second wearer has two employments, each with its own inventory line (maximum 2 and
        // 4) and no emblem template.
        execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (4500311, 4500301, 2, 'G4 second wearer', 'N')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (4500311, 4500311, 1), (4500312, 4500311, 2)",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY, "
                        + "DATEACTIVE, DATEINACTIVE, PERSONALIZEDGARMENT) values (4500311, 4500311, 4500301, 4500301, 4500301, 2, 0, DATE '2020-01-01', DATE '2099-12-31', 1), "
                        + "(4500312, 4500312, 4500301, 4500301, 4500301, 4, 0, DATE '2020-01-01', DATE '2099-12-31', 1)");
        Date today = new Date(System.currentTimeMillis());
        WorkOrderGenerationResult result = TestServer.inTransaction(() -> Main.getBean(WorkOrderGenerator.class).generateWorkOrders(null, new Wearer(4500311), "G4REF2",
                today, today, new ReasonCode(4500301), 1, false, false, false, null, false, 0, 0, "G4 remark", 0, null, null, -1, false, 0, 0, 1, null, -999,
                false, null));
        assertEquals("", result.getErrorMessage());
        // One work order per employment, so two in all.
        assertEquals(2, result.getWorkOrderList().size());
    }
}
