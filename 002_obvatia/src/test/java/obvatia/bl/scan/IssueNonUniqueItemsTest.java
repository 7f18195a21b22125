package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23: issuing garments of a work order line from stock to a wearer without coding them uniquely
 * (ScanService.issueNonPoolItemFromStockWO, as the shuttle import does, through
 * ScanProcedures.issueNonPoolNonUniqueItem): per garment a non-unique item of the wearer inventory
 * line, free of charge when asked, and linked to the work order line when a substitute is issued.
 * Ids 94500xx.
 */
public class IssueNonUniqueItemsTest {

    /**
     * Runs once for the class, so both tests see the same setup rows and the same inventory line.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The work order line refers to its product link, size link, requested grade and reason
        // code by id 9450001, the same id given below to product SP-A, size link SP-M, grade
        // SP-NEW and reason SP-ISSUE; product SP-B is only used as the substitute.
        String[] rows = {
            "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9450001, 9450001, 'SP customer', 1, 9450001)",
            "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9450001, 'SP-A', 'Y')",
            "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9450002, 'SP-B', 'Y')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9450001, 'SP-M')",
            "insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9450001, 9450001, 'SP-M')",
            "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9450001, 'SP-F')",
            "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (9450001, 9450001, 1, 'SP wearer', 'N')",
            "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (9450001, 9450001, 1)",
            "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY,"
                    + " CIRCINVENTORY, SYSTEMUSER_ID, TIMESTAMP) values (9450001, 9450001, 9450001, 9450001, 9450001, 4, 0, 1, CURRENT_TIMESTAMP)",
            "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (9450001, 9450001, 1, CURRENT_DATE, CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)",
            "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID,"
                    + " REASONCODE_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, SYSTEMUSER_ID, TIMESTAMP) values (9450001, 9450001, 9450001, 9450001, 9450001, 9450001, 9450001, 2, 0, 0, 1, CURRENT_TIMESTAMP)",
            "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9450001, 'SP-NEW', 9, 'Y')",
            "insert into REASONCODE (REASONCODE_ID, CODE) values (9450001, 'SP-ISSUE')"};
        for (String row : rows) {
            TestServer.update(row);
        }
    }

    /** Issues the garments of the work order line in a session of business unit 1, as the shuttle import does. */
    private static void issue(int quantity, boolean freeOfCharge, SubstituteProduct substProduct, SubstituteSize substSize) throws Exception {
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        // Makes business unit 1 of plant 1 the current session while the service runs; the finally
        // block ends it even when the issue throws, so the next call starts with no nested session
        // left open.
        AppServer.startNestedSession(session);
        try {
            // Only quantity, freeOfCharge and the two substitutes change between calls; every
            // other argument is fixed.
            TestServer.inTransaction(() -> Main.getBean(ScanService.class).issueNonPoolItemFromStockWO(
                    System.currentTimeMillis(), -1L, 9450001L, 9450001L, 9450001L, 9450001L, 1L, false, 9450001L, -1L, -1L, 0, -1L, -1L, -1L,
                    freeOfCharge, false, false, false, false, null, null, quantity, null, null, -1L, -1L, false, false, 0.0, false, -1L, null,
                    substProduct, substSize, null, false, false, 0, -1L, null, 3, -1L, -1L, null, null, -1L, false));
        } finally {
            AppServer.endNestedSession();
        }
    }

    private static long count(String where) throws Exception {
        return ((Number) TestServer.query("select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = 9450001 and " + where)).longValue();
    }

    @Test
    public void eachGarmentBecomesANonUniqueItemOfTheWearer() throws Exception {
        issue(2, false, null, null);
        // Issuing 2 gives two rows, each checked for not free, sequence number 3, the line's
        // reason code and today's issue date; the SUBSTITUTEPRODUCT_ID is null condition keeps a
        // substitute row of the same line out of this count.
        assertEquals(2, count("FREEITEM = 'N' and SEQUENCENUMBER = 3 and REASONCODE_ID = 9450001 and ISSUEDATE = CURRENT_DATE"
                + " and SUBSTITUTEPRODUCT_ID is null"));
        // This is the only call in the class that passes freeOfCharge as true, so exactly one row
        // has FREEITEM Y.
        issue(1, true, null, null);
        assertEquals(1, count("FREEITEM = 'Y'"));
    }

    @Test
    public void aSubstituteIsLinkedToTheWorkOrderLine() throws Exception {
        // Product SP-B stands in for SP-A, while the substitute size is the same SP-M size the
        // line already asks for.
        SubstituteProduct product = new SubstituteProduct();
        product.setProduct(new Product(9450002L));
        SubstituteSize size = new SubstituteSize();
        size.setSize(new SizeDefinition(9450001L));
        issue(1, false, product, size);
        // The row records both substitutes and the work order line they were issued against.
        assertEquals(1, count("SUBSTITUTEPRODUCT_ID = 9450002 and SUBSTITUTESIZEDEFINITION_ID = 9450001 and SUBSTITUTEWORKORDERLINE_ID = 9450001"));
    }
}
