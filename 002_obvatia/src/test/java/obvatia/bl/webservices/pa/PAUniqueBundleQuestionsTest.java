package obvatia.bl.webservices.pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dto.pa.PAUniqueItemPoolValidationAndProcessingDTO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F4: a unique bundle scanned on a packing note line of the Packing Assistant
 * (PAUniqueBundleScan.validateUniqueBundle) that passes its checks is scanned out on the line when
 * it fits; otherwise the terminal is asked: 3 when the line would get more than it is to deliver,
 * 1 when another line of the note has the bundle's product (its id goes back), 2 when no line has
 * it, and on the second call with answer 2 a new line for the bundle is stored and the bundle is
 * scanned out on it. Business unit, note, lines and bundles 9040201.., codes AU18B*.
 */
public class PAUniqueBundleQuestionsTest {

    /**
     * Unit, customer, department, point, size, note and the first line use this id; products and
     * bundles number on from it.
     */
    private static final long ID = 9040201L;
    private static final long LINE = ID;
    private static final long OTHER_LINE = ID + 1;

    @BeforeClass
    public static void startServerAndInsertData() throws Exception {
        TestServer.start();
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18BU', 'Bundle test unit', 1, 1, CURRENT_TIMESTAMP)", ID);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, 'Bundle customer', ?, ?)",
                ID, ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'Linen room', 'Y')", ID, ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'AU18S')", ID);
        // Four products, ID..ID + 3. Each is on the customer's product list with finishing method
        // ID, which a new note line takes over.
        for (long p = ID; p < ID + 4; p++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?, ?, 'Y')", p, "AU18P" + p);
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) "
                    + "values (?, ?, ?, ?, ?, DATE '2020-01-01')", p, ID, p, ID, ID);
        }
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, "
                + "INVOICEBUSINESSUNIT_ID, DELIVERYDATE) values (?, ?, ?, ?, ?, ?, ?, CURRENT_DATE)", ID, ID, ID, ID, ID, ID, ID);
        // the line of the first product has 5 of 10 delivered; the other line has the second product
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DELIVEREDAMOUNT, TOBEDELIVEREDAMOUNT) values (?, ?, ?, ?, ?, 5, 10)", LINE, ID, ID, ID, ID);
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DELIVEREDAMOUNT, TOBEDELIVEREDAMOUNT) values (?, ?, ?, ?, ?, 0, 10)", OTHER_LINE, ID, ID + 1, ID, ID);
        // Package type 4 with range AU18B0000..AU18B9999. Bundle codes "AU18B000" + n for n = 1..5
        // are 9 characters and lie inside it.
        TestServer.update("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, TYPE, LENGTH, MINIMUMRANGE, "
                + "MAXIMUMRANGE, PRIMARYID, IDCODEFORMAT) values (?, ?, 4, 1, 9, 'AU18B0000', 'AU18B9999', 'Y', 1)", ID, ID);
        bundle(1, ID, 6);     // first product, 5 + 6 > 10
        bundle(2, ID + 1, 3); // second product
        bundle(3, ID + 2, 3); // third product, no line
        bundle(4, ID, 4);     // first product, 5 + 4 fits
        bundle(5, ID + 3, 2); // fourth product, no line, for a new one
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void bundleThatDoesNotFitItsLineAsksTheTerminal() throws Exception {
        // Either test order holds: the line has 5 delivered, or 9 after bundle 4, and adding 6
        // exceeds 10 both ways.
        assertEquals(3, scan(1, false, 0).getValidateQuestion());
        PAUniqueItemPoolValidationAndProcessingDTO otherProduct = scan(2, false, 0);
        assertEquals(1, otherProduct.getValidateQuestion());
        // For question 1, the id of the line that has the bundle's product replaces the scanned
        // line's id.
        assertEquals(OTHER_LINE, otherProduct.getPackingNoteLineID());
        assertEquals(2, scan(3, false, 0).getValidateQuestion());
        // While a question is pending, none of bundles 1..3 is scanned out.
        assertEquals(-1L, TestServer.number("select 1 from UNIQUEBUNDLE where UNIQUEBUNDLE_ID in (?, ?, ?) and OUTSCANDATE is not null", ID + 1, ID + 2, ID + 3));
    }

    @Test
    public void bundleThatFitsItsLineIsScannedOut() throws Exception {
        PAUniqueItemPoolValidationAndProcessingDTO response = scan(4, false, 0);
        assertEquals(0, response.getValidateQuestion());
        // The line's 5 delivered plus the bundle's 4 gives 9.
        assertEquals(9.0, response.getDeliveredQty(), 0.0);
        assertEquals(1L, TestServer.number("select 1 from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ? and OUTSCANDATE is not null", ID + 4));
    }

    @Test
    public void answerTwoStoresANewLineForTheBundle() throws Exception {
        // The second call with answer 2 stores the new line for product ID + 3 without asking
        // again.
        scan(5, true, 2);
        long newLine = TestServer.number("select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", ID, ID + 3);
        assertTrue(newLine > 0);
        // The new line takes the finishing method of the bundle and of the product list row, both
        // ID.
        assertEquals(ID, TestServer.number("select FINISHINGMETHOD_ID from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", newLine));
        assertEquals(1L, TestServer.number("select ORIGIN from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", newLine));
        assertEquals(1L, TestServer.number("select 1 from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ? and OUTSCANDATE is not null", ID + 5));
    }

    private static void bundle(int n, long productID, int quantity) throws Exception {
        TestServer.update("insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, "
                + "FINISHINGMETHOD_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", ID + n, "AU18B000" + n, ID, ID, productID, ID, quantity, ID);
    }

    /** The n-th bundle scanned on the first line of the note, as the terminal sends it. */
    private static PAUniqueItemPoolValidationAndProcessingDTO scan(int n, boolean secondTime, int answer) throws Exception {
        PAUniqueItemPoolValidationAndProcessingDTO dto = new PAUniqueItemPoolValidationAndProcessingDTO();
        dto.setPnID(ID);
        dto.setPackingNoteLineID(LINE);
        dto.setUniqueItemIdCode("AU18B000" + n);
        dto.setCalledSecondTime(secondTime);
        dto.setValidateQuestion(answer);
        // Each scan runs in its own transaction with a fresh bean. The range check is asserted
        // first, so a code outside the configuration fails here rather than inside the validation.
        return TestServer.inTransaction(() -> {
            PAUniqueBundleScan bundleScan = Main.getBean(PAUniqueBundleScan.class);
            bundleScan.initComponents(dto, new Plant(1));
            assertTrue(bundleScan.isBundleInValidRange());
            return bundleScan.validateUniqueBundle();
        });
    }
}
