package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.plant.IPDBusinessUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: special order maintenance (SpecialOrderMaintenance, the Spring bean the billing client side
 * works through) in the server session: cancelling an order and
 * the unrelated loan it keeps per product, size, delivery date and reference.
 */
public class SpecialOrderMaintenanceTest {

    private static final Date DELIVERY = Date.valueOf("2026-03-02");
    private static final Date RETURN = Date.valueOf("2026-03-30");
    /**
     * Set only when this class put a business unit on the server session, so endSession clears
     * only the unit it set itself.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // a client session works in a business unit: the order takes its plant's settings and departments
        if (AppServer.getInstance().getServerSession().getCurrentBusinessUnit() == null) {
            // Business unit 1 is filled from the database in a transaction of its own before it
            // goes on the session.
            BusinessUnit bu = new BusinessUnit(1L);
            BillingServiceTest.inTransaction().run(() -> {
                Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
                return null;
            });
            AppServer.getInstance().getServerSession().setBusinessUnit(bu);
            businessUnitSet = true;
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        // The business unit is cleared before the nested session ends, the reverse of the order in
        // startServer.
        AppServer.endNestedSession();
    }

    /**
     * A special order with id base: invoice (number base + 1) of customer base on a route control,
     * its packing note without reference, and one line of product/size base delivering qty.
     */
    private static PackingNote specialOrder(Connection con, long base, int qty) throws Exception {
        // The invoice number is base + 1, and the packing note below gets no reference, so the
        // loan's reference number is expected to be String.valueOf(base + 1). The route control is
        // set so cancelling can be seen to clear it.
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, STATUS_ID, ROUTECONTROL_ID) values (?, ?, 1101, ?)",
                base, base + 1, base);
        update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, INVOICEHEADER_ID, DELIVERYDATE, ORIGIN, STATUS_ID) values (?, ?, ?, 5, 1390)", base, base,
                DELIVERY);
        // VARIATIONAMOUNT is the line quantity the loan takes as its delivered quantity: qty 3
        // gives DELIVEREDQTY 3.
        update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, INVOICEHEADER_ID, VARIATIONAMOUNT) "
                + "values (?, ?, ?, ?, ?, ?)", base, base, base, base, base, qty);
        InvoiceHeader ih = new InvoiceHeader(base);
        ih.setInvoiceNumber(base + 1);
        // The customer exists only on the object, and loan rows are found by CUSTOMER_ID = base.
        ih.setCustomer(new Customer(base));
        PackingNote pn = new PackingNote(base);
        pn.setInvoiceHeaderShortCut(ih);
        pn.setDeliveryDate(DELIVERY);
        // The return date becomes the loan's EXPECTEDRETURNDATE.
        pn.setReturnDateLoan(RETURN);
        return pn;
    }

    /** Runs the order's unrelated loan upkeep in a committed transaction, as the order maintenance calls it. */
    private static void keepLoan(SpecialOrderMaintenance som, PackingNote pn, long base) throws Exception {
        BillingServiceTest.inTransaction().run(() -> {
            som.createUnrelatedLoan(new Product(base), new SizeDefinition(base), pn);
            return null;
        });
    }

    /** Cancelling (status 40) cancels the invoice, detaches it from its route control and deletes the order's loans. */
    @Test
    public void cancelSpecialOrder() throws Exception {
        long base = 7020000;
        SpecialOrderMaintenance som = Main.getBean(SpecialOrderMaintenance.class);
        try (Connection con = TestServer.connection()) {
            PackingNote pn = specialOrder(con, base, 3);
            keepLoan(som, pn, base);
            // One loan before cancelling, so the zero count afterwards shows the cancel deleted
            // it.
            assertEquals(1, number(con, "select count(*) from UNRELATEDLOAN where CUSTOMER_ID = ?", base));

            BillingServiceTest.inTransaction().run(() -> {
                som.updateSpecialOrderStatus(pn, "40");
                return null;
            });
            assertEquals(1305, number(con, "select STATUS_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", base));
            // The expected invoice status is looked up by type and code rather than written as a
            // fixed id.
            assertEquals(number(con, "select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '3'"),
                    number(con, "select STATUS_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", base));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and ROUTECONTROL_ID is null", base));
            assertEquals(0, number(con, "select count(*) from UNRELATEDLOAN where CUSTOMER_ID = ?", base));
        }
    }

    /**
     * One loan per order and article: created from the delivered quantity under the invoice number
     * when the order has no reference, updated in place when the quantity changes, removed when the
     * line is gone.
     */
    @Test
    public void unrelatedLoanFollowsTheOrderLine() throws Exception {
        long base = 7020010;
        SpecialOrderMaintenance som = Main.getBean(SpecialOrderMaintenance.class);
        try (Connection con = TestServer.connection()) {
            PackingNote pn = specialOrder(con, base, 3);
            keepLoan(som, pn, base);
            // The row matches only when all seven fields are as expected.
            long loanId = number(con, "select UNRELATEDLOAN_ID from UNRELATEDLOAN where CUSTOMER_ID = ? and PRODUCT_ID = ? and "
                    + "SIZEDEFINITION_ID = ? and STARTDATE = ? and REFERENCENUMBER = ? and PACKINGNOTELINE_ID = ? and EXPECTEDRETURNDATE = ?",
                    base, base, base, DELIVERY, String.valueOf(base + 1), base, RETURN);
            assertEquals(3, number(con, "select DELIVEREDQTY from UNRELATEDLOAN where UNRELATEDLOAN_ID = ?", loanId));

            // The quantity is changed only in the database, so the upkeep must read the line again
            // to see it.
            update(con, "update PACKINGNOTELINE set VARIATIONAMOUNT = 5 where PACKINGNOTELINE_ID = ?", base);
            keepLoan(som, pn, base);
            // The same id as the first run, and a sum of 5 rather than 3 + 5 = 8, shows the loan
            // was updated in place and no second loan was added.
            assertEquals(loanId, number(con, "select max(UNRELATEDLOAN_ID) from UNRELATEDLOAN where CUSTOMER_ID = ?", base));
            assertEquals(5, number(con, "select sum(DELIVEREDQTY) from UNRELATEDLOAN where CUSTOMER_ID = ?", base));

            update(con, "delete from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", base);
            keepLoan(som, pn, base);
            assertEquals(0, number(con, "select count(*) from UNRELATEDLOAN where CUSTOMER_ID = ?", base));
        }
    }

    /**
     * The rental quantity adjustment of a related loan (origin 2) is kept apart from a manual
     * adjustment of the same article line and date: the manual one keeps its quantity and remark.
     */
    @Test
    public void relatedLoanLeavesTheManualAdjustment() throws Exception {
        long base = 7020040;
        SpecialOrderMaintenance som = Main.getBean(SpecialOrderMaintenance.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID) values (?, ?, ?, ?, ?)", base, base, base, base, base);
            // The manual adjustment (ORIGIN 0, quantity 7) is on the same product list line and
            // date that the related loan's adjustment will use.
            update(con, "insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, ORIGIN, REMARK) "
                    + "values (?, ?, ?, 7, 0, 'manual')", base, base, DELIVERY);
            update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, ORIGIN, STATUS_ID, NOTENUMBER) values (?, ?, ?, 5, 1390, ?)",
                    base, base, DELIVERY, base + 1);
            update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, VARIATIONAMOUNT, "
                    + "REASONCODE_ID) values (?, ?, ?, ?, ?, 4, ?)", base, base, base, base, base, base);
            PackingNote pn = new PackingNote(base);
            pn.setDistributionPoint(new DistributionPoint(base));
            pn.setDeliveryDate(DELIVERY);
            BillingServiceTest.inTransaction().run(() -> som.createRelatedLoan(base, base, base, base, pn));
            assertEquals(1, number(con, "select count(*) from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = ? and QUANTITY = 7 and REMARK = 'manual'", base));
            // The remark "Special Order " + note number (base + 1) is what tells the related
            // loan's adjustment apart from the manual one.
            assertEquals(4, number(con, "select QUANTITY from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ORIGIN = 2 and "
                    + "ADJUSTMENTDATE = ? and REMARK = ?", base, DELIVERY, "Special Order " + (base + 1)));
        }
    }

    /**
     * The job: a special order entered for a customer becomes a special invoice, a special order
     * packing note (origin 5) on the customer's first distribution point with its line, and an
     * unrelated loan for the line lent outside the contract (service 1).
     */
    @Test
    public void createSpecialOrder() throws Exception {
        // Each test uses its own block of ids (7020000, 7020010, 7020020, 7020040), so one test's
        // rows never match another's lookups. The extra ids 7020030 and 7020031 used here also
        // stay clear of those blocks.
        long base = 7020020;
        SpecialOrderMaintenance som = Main.getBean(SpecialOrderMaintenance.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'Special order test', 1)", base, base);
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (?, ?, 1)", base, base);
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (?, ?, 1)", base, base);
            // A merge, so the plant department row may already exist without the insert failing.
            update(con, "merge into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, DESCRIPTION, PLANT_ID) key (PLANTDEPARTMENT_ID) values (7020030, 'SOPD', 'Special orders', 1)");
        }
        InvoiceHeader ih = new InvoiceHeader();
        ih.setCustomer(new Customer(base));
        // one line lent outside the contract (service 1): 4 pieces of product/size/finishing method base
        InvoiceLineProduct line = new InvoiceLineProduct();
        InvoiceLineType type = new InvoiceLineType(1);
        type.setType(1);
        line.setInvoiceLineType(type);
        Product product = new Product(base);
        product.setCode("SOP");
        line.setProduct(product);
        line.setSizeDefinition(new SizeDefinition(base));
        line.setFinishingMethod(new FinishingMethod(base));
        line.setDeliveredQty(4);
        line.setPrice(2.5);
        line.setService(1);
        ArrayList lines = new ArrayList();
        lines.add(line);
        ih.setInvoiceLines(lines);
        PackingNote pn = new PackingNote();
        pn.setInvoiceHeaderShortCut(ih);
        pn.setDeliveryDate(DELIVERY);
        pn.setReturnDateLoan(RETURN);
        PackingNote created;
        try (Connection con = TestServer.connection()) {
            // the plant's default transport article, only for this order (another test sets its own default)
            update(con, "insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, DEFAULTTRANSPORTARTICLE) select 7020031, 'SOTA', 'Y' from DUAL "
                    + "where not exists (select 1 from TRANSPORTARTICLE where DEFAULTTRANSPORTARTICLE = 'Y')");
            try {
                created = BillingServiceTest.inTransaction().run(() -> som.createSpecialOrderAndCommitChanges(pn, false, false));
            } finally {
                update(con, "delete from TRANSPORTARTICLE where TRANSPORTARTICLE_ID = 7020031");
            }
            assertEquals(1, number(con, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and ORIGIN = 5 and STATUS_ID = 1390 and "
                    + "DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and NOTENUMBER = ?", created.getID(), base, DELIVERY, created.getNoteNumber()));
            assertTrue(created.getNoteNumber() > 0);
            // The create call gives the invoice header passed in its id.
            assertEquals(1, number(con, "select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", ih.getID()));
            long pnl = number(con, "select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and "
                    + "VARIATIONAMOUNT = 4", created.getID(), base);
            // The loan here carries the created note's reference number, not the invoice number.
            assertEquals(4, number(con, "select DELIVEREDQTY from UNRELATEDLOAN where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
                    + "and PACKINGNOTELINE_ID = ? and STARTDATE = ? and EXPECTEDRETURNDATE = ? and REFERENCENUMBER = ?", base, base, base, pnl,
                    DELIVERY, RETURN, created.getReferenceNumber()));
        }
    }
}
