package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: the special charges of a new invoice line (BillingService.getSpecialChargeCollection, as the
 * auto-replacement line is filled): the charges linked to the line's invoice line type
 * (INVOICELINETYPECHARGE, by the type's id, percentage charges only) and, for a customer with its own
 * charges, those of its charges that apply to the line type. Line type 9870001 (type number 23).
 */
public class InvoiceLineSpecialChargesTest {

    private static BillingService billingService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // a session of plant 1, as the billing screens of a user of that plant call it
        AppServer.startNestedSession(AppServer.getInstance().createDummySession(new Plant(1)));
        billingService = Main.getBean(BillingService.class);
        // Line type 9870001 has TYPE 23. Only 9870011 and 9870012 are linked to it.
        TestServer.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) values (9870001, 'BIL2 stock charge', 23)");
        // 9870011 linked, percentage; 9870012 linked, fixed amount; 9870013 not linked
        TestServer.update("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (9870011, 'BIL2SC1', 'N')");
        TestServer.update("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (9870012, 'BIL2SC2', 'Y')");
        TestServer.update("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (9870013, 'BIL2SC3', 'N')");
        TestServer.update("insert into INVOICELINETYPECHARGE (INVOICELINETYPE_ID, SPECIALCHARGE_ID) values (9870001, 9870011)");
        TestServer.update("insert into INVOICELINETYPECHARGE (INVOICELINETYPE_ID, SPECIALCHARGE_ID) values (9870001, 9870012)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static InvoiceLine line(Customer customer) {
        InvoiceLineType type = new InvoiceLineType(9870001);
        // The object carries the same type number as the stored row, since only the id is set by
        // the constructor.
        type.setType(23);
        InvoiceLine line = new InvoiceLine();
        line.setInvoiceLineType(type);
        // A null customer leaves the line without a header, which is the case of the first test.
        if (customer != null) {
            InvoiceHeader header = new InvoiceHeader();
            header.setCustomer(customer);
            line.setInvoiceHeader(header);
        }
        return line;
    }

    private static List<Long> charges(InvoiceLine line) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : TestServer.inTransaction(() -> billingService.getSpecialChargeCollection(line))) {
            ids.add(Long.valueOf(((SpecialCharge) o).getID()));
        }
        return ids;
    }

    @Test
    public void lineWithoutCustomerChargesGetsThePercentageChargesOfItsLineType() throws Exception {
        // Only 9870011 is both linked to the line type and a percentage charge.
        assertEquals(Arrays.asList(9870011L), charges(line(null)));
    }

    @Test
    public void customerChargesCountOnlyWhenTheyApplyToTheLineType() throws Exception {
        SpecialCharge linked = new SpecialCharge(9870011);
        // 9870013 is not linked to the line type, but its own line types include 9870001.
        SpecialCharge byOwnTypes = new SpecialCharge(9870013);
        byOwnTypes.setInvoiceLineTypes(new ArrayList<Object>(Arrays.asList(new InvoiceLineType(9870001))));
        SpecialCharge other = new SpecialCharge(9870012);
        Customer customer = new Customer(9870001);
        // The customer holds all three charges. List equality checks order too, so 9870011 must
        // come before 9870013.
        customer.setAllSpecialCharges(new ArrayList<Object>(Arrays.asList(linked, byOwnTypes, other)));
        // 9870012 is linked to the type but is a fixed amount charge: not one of the type's charges
        assertEquals(Arrays.asList(9870011L, 9870013L), charges(line(customer)));
    }
}
