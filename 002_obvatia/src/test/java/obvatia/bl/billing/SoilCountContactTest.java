/*
 * Tests createContactForSoilCount, which registers a contact in a business unit for a product
 * counted or scanned that the customer does not have; each result is checked by reading the stored
 * CONTACT row back with SQL. Setup inserts a language, plant, unit and a customer whose reference
 * columns all point at rows with the same id. It then builds an in-memory business unit carrying
 * only id, code and plant. Every call runs in its own transaction under the server's nested
 * session, which ends after the class. Mode 1 (inscan) links the contact to the customer only;
 * mode 0 (soil count) also links the department.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contact registration of a soil count or inscan of a product the customer has not in its
 * list (BillingService.createContactForSoilCount): a new contact of the business unit, numbered
 * from the unit's own sequence, linked to the customer (and department of the consumption point),
 * with notes in the plant's language. Ids 9980101...
 */
public class SoilCountContactTest {

    /**
     * One id serves every inserted row, so each foreign key of the customer, plant and unit
     * resolves to its own inserted row.
     */
    private static final long ID = 9980101;
    private static BillingService billing;
    /**
     * The unit is not loaded from the database: only its id, code and plant id are set, which is
     * all the calls receive.
     */
    private static BusinessUnit bu;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        billing = Main.getBean(BillingService.class);
        // The plant's language has locale 'en', which is the language the contact notes are
        // written in.
        TestServer.update("insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, LOCALE) values (?, 'EN_GB', 'bil16 English', 'N', 'en')", ID);
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'B16C', 'Contact plant', ?, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", ID, ID);
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'B16C', 'Contact unit', ?)", ID, ID);
        // a customer as the contact's customer export loads it in full
        TestServer.update("insert into SALESAREA (SALESAREA_ID, CODE) values (?, 'B16C')", ID);
        TestServer.update("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (?, 'B16C')", ID);
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE) values (?, 'B6C')", ID);
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'B6C')", ID);
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, CITY, ZIPCODE) values (?, 'Contact street 1', 'bil16 town', '9981')", ID);
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (?, 'B16C')", ID);
        TestServer.update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (?, 98101)", ID);
        TestServer.update("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (?, 'DN', 'B16C')", ID);
        // ?1 repeats the first parameter for every link column; only the default business unit and
        // the language stay at 1, and customer number 4711 is what the notes are checked for.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, SALESAREA_ID, "
                + "MARKETSEGMENT_ID, CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, DELIVERYNOTELAYOUT_ID, "
                + "INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (?1, 4711, 'bil16 contact customer', 'Y', ?1, ?1, 1, ?1, ?1, ?1, ?1, 1, ?1, ?1, ?1, ?1, ?1, ?1)", ID);
        bu = new BusinessUnit(ID);
        bu.setCode("B16C");
        bu.setPlant(new Plant(ID));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The column name is placed into the SQL text and the raw value is returned; it is null for an
     * empty column, and callers cast it to Number or String.
     */
    private static Object contactColumn(String column, long id) throws Exception {
        return TestServer.query("select " + column + " from CONTACT where CONTACT_ID = ?", id);
    }

    /** An inscan (mode 1) is registered on the customer without department; the next contact takes the next number of the unit. */
    @Test
    public void inscanContactIsRegisteredOnTheCustomerAndNumberedPerUnit() throws Exception {
        Customer customer = new Customer(ID);
        customer.setNumber(4711);
        // The arguments are product SHIRT, size XL, finishing FOLD, quantity 3 and mode 1
        // (inscan); the second call differs only in date and size.
        Contact first = TestServer.inTransaction(() -> billing.createContactForSoilCount(bu, customer, Date.valueOf("2026-03-07"), "SHIRT", "XL", "FOLD", 3, 1));
        Contact second = TestServer.inTransaction(() -> billing.createContactForSoilCount(bu, customer, Date.valueOf("2026-03-08"), "SHIRT", "L", "FOLD", 3, 1));

        // Consecutive call numbers show the numbering comes from one sequence of the unit across
        // calls.
        assertEquals(first.getCallNumber() + 1, second.getCallNumber());
        assertEquals(ID, ((Number) contactColumn("CUSTOMER_LINK_ID", first.getID())).longValue());
        assertNull(contactColumn("DEPARTMENT_LINK_ID", first.getID()));
        assertEquals(ID, ((Number) contactColumn("BUSINESSUNIT_ID", first.getID())).longValue());
        assertEquals(2, ((Number) contactColumn("STATUS", first.getID())).intValue());
        String notes = (String) contactColumn("CONTACTNOTES", first.getID());
        // The notes carry the date formatted day-month-year with dashes, the customer number, the
        // product and the size.
        assertTrue(notes, notes.contains("07-03-2026") && notes.contains("4711") && notes.contains("SHIRT") && notes.contains("XL"));
        // An inscan writes no quantity, so no note line ends in " 3".
        assertFalse(notes, notes.contains(" 3\n"));
    }

    /** A soil count (mode 0) is registered on the department of the consumption point with the counted quantity; -999 leaves it out. */
    @Test
    public void soilCountContactIsRegisteredOnTheDepartmentWithItsQuantity() throws Exception {
        Customer customer = new Customer(ID);
        customer.setNumber(4711);
        // Department number 12 and distribution point number 34 are expected to appear in the
        // notes of the soil-count contact.
        Department department = new Department(ID);
        department.setCustomer(customer);
        department.setNumber(12);
        DistributionPoint dip = new DistributionPoint(ID);
        dip.setDepartment(department);
        dip.setDistributionPointNumber(34);

        // Mode 0 with quantity 17 links the contact to the department of the point as well as to
        // its customer.
        Contact counted = TestServer.inTransaction(() -> billing.createContactForSoilCount(bu, dip, Date.valueOf("2026-03-09"), "TOWEL", "M", "ROLL", 17, 0));
        assertEquals(ID, ((Number) contactColumn("DEPARTMENT_LINK_ID", counted.getID())).longValue());
        assertEquals(ID, ((Number) contactColumn("CUSTOMER_LINK_ID", counted.getID())).longValue());
        String notes = (String) contactColumn("CONTACTNOTES", counted.getID());
        // Each value is checked as the end of a note line, after a space, so 17 cannot match
        // inside another number.
        assertTrue(notes, notes.contains(" 12\n") && notes.contains(" 34\n") && notes.contains(" 17\n"));

        // Quantity -999 means not counted; the check reads the notes from the returned contact
        // rather than from the stored row.
        Contact uncounted = TestServer.inTransaction(() -> billing.createContactForSoilCount(bu, dip, Date.valueOf("2026-03-09"), "TOWEL", "M", "ROLL", -999, 0));
        assertFalse(uncounted.getContactNotes(), uncounted.getContactNotes().contains("-999"));
    }
}
