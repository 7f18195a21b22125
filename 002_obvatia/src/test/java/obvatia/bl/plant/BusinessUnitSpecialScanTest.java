/*
 * Checks two plant-manager queries of the business-unit dialog: which special scans unit 7901201
 * has not defined yet, and whether a product is on the product list of a customer the unit
 * processes for. The setup adds one transaction type with two special scans. It also adds a
 * product-list row that ties customer 7901201 to product 7901201, and a customer activity that
 * names the unit as processing unit.
 */
package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.scan.SpecialScan;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: special scans of a business unit: the business-unit dialog (remote bridge, logged-in
 * session) offers the special scans the unit has not defined yet, and asks whether a product is on
 * the product list of a customer the unit processes for.
 */
public class BusinessUnitSpecialScanTest {

    private static final long BU = 7901201L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = EmployeeDialogCheckTest.remotePlantMgr(7901201L, "PL79SSC");
        try (Connection con = TestServer.connection()) {
            update(con, "insert into TRANSACTIONTYPE (TRANSACTIONTYPE_ID, FACTORYDESCRIPTION) values (7901201, 'Plant test special scan')");
            update(con, "insert into SPECIALSCANS (SPECIALSCANS_ID, TRANSACTIONTYPE_ID) values (7901201, 7901201)");
            update(con, "insert into SPECIALSCANS (SPECIALSCANS_ID, TRANSACTIONTYPE_ID) values (7901202, 7901201)");
            update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (7901201, 7901201, 7901201)");
            update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID) values (7901201, 7901201, ?)", BU);
        }
    }

    @Test
    public void specialScansNotYetDefinedForTheUnitAreOffered() throws Exception {
        // Before any definition, the unit lacks at least the two scans of this test.
        assertTrue(mgr.existSpecialScansNotDefinedInBU(BU));
        // The select covers every special scan in the database, so afterwards only 7901202 is
        // undefined for the unit. Each row ID is derived from its scan ID so that the IDs stay
        // distinct.
        try (Connection con = TestServer.connection()) {
            // the unit defines every special scan but the second one of the test
            update(con, "insert into BUSINESSUNITSPECIALSCAN (BUSINESSUNITSPECIALSCAN_ID, BUSINESSUNIT_ID, SPECIALSCANS_ID) "
                    + "select 7901200000 + SPECIALSCANS_ID, ?, SPECIALSCANS_ID from SPECIALSCANS where SPECIALSCANS_ID <> 7901202", BU);
        }
        assertTrue(mgr.existSpecialScansNotDefinedInBU(BU));
        // Exactly one scan is offered, the second one, with its transaction type filled in.
        assertEquals(1, mgr.getAvailableSpecialScansForBU(BU).size());
        SpecialScan offered = mgr.getAvailableSpecialScansForBU(BU).get(0);
        assertEquals(7901202L, offered.getID());
        assertEquals(7901201L, offered.getTransactionType().getID());
        try (Connection con = TestServer.connection()) {
            update(con, "insert into BUSINESSUNITSPECIALSCAN (BUSINESSUNITSPECIALSCAN_ID, BUSINESSUNIT_ID, SPECIALSCANS_ID) values (7901202, ?, 7901202)", BU);
        }
        // Once 7901202 is defined too, no scan is left to offer.
        assertFalse(mgr.existSpecialScansNotDefinedInBU(BU));
        assertTrue(mgr.getAvailableSpecialScansForBU(BU).isEmpty());
    }

    @Test
    public void productOnTheListOfACustomerTheUnitProcessesFor() throws Exception {
        // True through the customer activity that names the unit as processing unit for customer
        // 7901201, whose list holds the product.
        assertTrue(mgr.existPLPCForProductAndBU(7901201L, BU));
        // Unit 1 gets false for the same product.
        assertFalse(mgr.existPLPCForProductAndBU(7901201L, 1L));
        // Product 7901202 is on no list in this test's data.
        assertFalse(mgr.existPLPCForProductAndBU(7901202L, BU));
    }
}
