/*
 * Sets up a plant with SPLITSOILTICKETS, a customer whose shirt product group asks for two copies,
 * and two tickets: one with shirts and one with mops only. The test then prints both tickets
 * through two different beans, the text-file print and the report generator. Each test first
 * empties the plant's SOILTICKET print jobs, then expects exactly one new file. It counts product
 * codes in that file to prove the shirt ticket appears once per copy and the mop ticket not at
 * all.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.billing.PrintInvoiceToTextFileTest.inPlantSession;
import static obvatia.bl.billing.PrintInvoiceToTextFileTest.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G10: soil tickets printed as text files of the plant's print jobs folder (PrintSoilTicketToTextFile and
 * SoilTicketReportGenerator), with SPLITSOILTICKETS as many copies as the customer's product groups ask for;
 * a ticket whose products ask for no copy is left out.
 */
public class SoilTicketPrintTest {

    /**
     * The business unit shares the plant id, and PLANT also serves as the product group and shirt
     * product id; PLANT + 1 is the mop.
     */
    private static final long PLANT = 4700200;
    private static final long BU = 4700200;
    private static final long CUSTOMER = 4700201;
    private static final long TICKET = 4700211;
    private static final long TICKET_NO_COPIES = 4700212;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'B4S', 'Soil ticket plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'B4SBU', 'Soil ticket unit', ?)", BU, PLANT);
            // A merge keyed on NAME and PLANT_ID inserts the SPLITSOILTICKETS row or overwrites
            // one left by an earlier run.
            update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                    + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('SPLITSOILTICKETS', ?, 'General', 'Y', 'B', 'N', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", PLANT);
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Soil street 2', '4702', 'Soil city')", CUSTOMER);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, VISITADDRESS_ID, "
                    + "MAILADDRESS_ID, MASTERACCOUNT_ID) values (?, ?, 'B4 soil customer', 'Y', ?, ?, 1, ?, ?, ?)", CUSTOMER, CUSTOMER, BU, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER);
            update(con, "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (?, 'B4SG')", PLANT);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (?, 'B4SHIRT', ?)", PLANT, PLANT);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'B4MOP')", PLANT + 1);
            // two copies for the customer's shirts
            update(con, "insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, NUMBERSOILTICKETS) values (?, ?, 2)", CUSTOMER, PLANT);
            update(con, "insert into SOILTICKET (SOILTICKET_ID, SOILTICKETNUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, ROUTESTOPNUMBER, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 470021, ?, ?, 3, CURRENT_DATE, 1, CURRENT_TIMESTAMP)", TICKET, CUSTOMER, BU);
            update(con, "insert into SOILTICKETLINE (SOILTICKETLINE_ID, SOILTICKET_ID, PRODUCT_ID, INVOICELINENUMBER, INVENTORY, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, ?, 1, 25, 1, CURRENT_TIMESTAMP)", TICKET, TICKET, PLANT);
            // a ticket of mops only: no product group of the customer asks for a copy
            update(con, "insert into SOILTICKET (SOILTICKET_ID, SOILTICKETNUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, ROUTESTOPNUMBER, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 470022, ?, ?, 3, CURRENT_DATE, 1, CURRENT_TIMESTAMP)", TICKET_NO_COPIES, CUSTOMER, BU);
            update(con, "insert into SOILTICKETLINE (SOILTICKETLINE_ID, SOILTICKET_ID, PRODUCT_ID, INVOICELINENUMBER, INVENTORY, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, ?, 1, 9, 1, CURRENT_TIMESTAMP)", TICKET_NO_COPIES, TICKET_NO_COPIES, PLANT + 1);
        }
        // The settings cache is rebuilt so the print code sees the new plant setting.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * Both tests write into the same print jobs folder, and printedText requires exactly one file.
     * Without this cleanup, the file left by the other test would make the count two.
     */
    @Before
    public void clearPrintJobs() throws Exception {
        for (Path old : printed("B4S", "SOILTICKET")) {
            Files.delete(old);
        }
    }

    @Test
    public void soilTicketIsPrintedOncePerCopyOfTheCustomer() throws Exception {
        // Both tickets are passed in one call, so both copies of 470021 and the absence of 470022
        // show up in one file.
        inPlantSession(PLANT, "B4S", BU, "B4SBU", () -> Main.getBean(PrintSoilTicketToTextFile.class)
                .printSoilTicket(null, new ArrayList<>(Arrays.asList(TICKET, TICKET_NO_COPIES)), 1, null));
        String text = printedText();
        // Each copy of the shirt ticket shows the product code once, so two copies give a count of
        // 2.
        assertEquals(text, 2, count(text, "B4SHIRT"));
        // The check looks for the customer name, the ticket number and the line quantity 25.
        assertTrue(text, text.contains("B4 soil customer") && text.contains("470021") && text.contains("25"));
        assertEquals(text, 0, count(text, "B4MOP"));
    }

    @Test
    public void soilTicketReportHasTheSameCopies() throws Exception {
        inPlantSession(PLANT, "B4S", BU, "B4SBU", () -> Main.getBean(SoilTicketReportGenerator.class)
                .printSoilTicket(null, new ArrayList<>(Arrays.asList(TICKET, TICKET_NO_COPIES)), 1, null));
        String text = printedText();
        // the shirt ticket twice (product codes cut to six places), the header line with the customer giving the copies
        assertEquals(text, 2, count(text, "B4SHIR"));
        // If no line starts with the customer name, the result is an empty string, so the
        // assertion below fails instead of throwing.
        String customerLine = Arrays.stream(text.split("\r?\n")).filter(l -> l.startsWith("B4 soil customer")).findFirst().orElse("");
        // The customer header line ends with the copy count, here 2. The address and customer
        // number must also appear.
        assertTrue(text, customerLine.trim().endsWith(" 2") && text.contains("Soil street 2") && text.contains("4700201"));
        assertEquals(text, 0, count(text, "B4MOP"));
    }

    /**
     * This reads the only SOILTICKET print file of plant B4S as ISO-8859-1 text, and fails if
     * there is not exactly one.
     */
    private static String printedText() throws Exception {
        List<Path> files = printed("B4S", "SOILTICKET");
        assertEquals(files.toString(), 1, files.size());
        return new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
    }

    /**
     * A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the number of
     * matches. For example, "aXbX" split on "X" gives three pieces, which means 2 matches. With no
     * match, the count is 1 - 1 = 0. The part is used as a regex, so the codes passed here contain
     * no special characters.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }
}
