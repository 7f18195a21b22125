/*
 * Builds a plant whose business unit has SPLITSOILTICKETS switched on, a customer whose one
 * product group asks for two soil-ticket copies, and two tickets: one for a product in that group
 * and one for a product in no group. It then prints both tickets through the HUE bean in a plant
 * session. Finally it reads the single resulting file and checks each comma-separated line field
 * by field.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.billing.PrintInvoiceToTextFileTest.inPlantSession;
import static obvatia.bl.billing.PrintInvoiceToTextFileTest.printed;
import static org.junit.Assert.assertEquals;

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

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G10: the HUE soil-ticket print (PrintSoilTicketToTextFileHUE) writes one quoted, comma-separated line per
 * copy into a text file of the plant's print jobs folder: with SPLITSOILTICKETS the copies come from the
 * customer's product groups, the ticket number is padded to twelve places, and a ticket whose products ask
 * for no copy is left out.
 */
public class SoilTicketCsvPrintHUETest {

    /**
     * The plant id is also used as the business unit, product group and shirt product id; PLANT +
     * 1 is the mop product, which has no group.
     */
    private static final long PLANT = 9130000;
    private static final long CUSTOMER = 9130001;
    private static final long TICKET = 9130011;
    private static final long TICKET_NO_COPIES = 9130012;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The plant takes its LANGUAGE_ID from plant 1, so the test plant gets a language that
            // already exists.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'AU15S', 'HUE soil ticket plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'AU15SBU', 'HUE soil ticket unit', ?)", PLANT, PLANT);
            TestServer.setting(con, PLANT, "SPLITSOILTICKETS", "Y", "B");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Soil street 15', '9130', 'Soil city')", CUSTOMER);
            // The legal name holds quotes and a comma so that the output shows how they are
            // replaced.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, VISITADDRESS_ID, "
                    + "MAILADDRESS_ID, MASTERACCOUNT_ID) values (?, ?, 'AU15 soil customer', 'AU15 \"Soil\", Ltd', 'Y', ?, ?, 1, ?, ?, ?)",
                    CUSTOMER, CUSTOMER, PLANT, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER);
            update(con, "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (?, 'AU15SG')", PLANT);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (?, 'AU15SHIRT', ?)", PLANT, PLANT);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'AU15MOP')", PLANT + 1);
            // Two copies apply to products of group PLANT only, so ticket 345 prints twice and
            // ticket 346 asks for none.
            update(con, "insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, NUMBERSOILTICKETS) values (?, ?, 2)", CUSTOMER, PLANT);
            ticket(con, TICKET, 345, PLANT);
            ticket(con, TICKET_NO_COPIES, 346, PLANT + 1);
        }
        // The cached settings are rebuilt so that the print sees the SPLITSOILTICKETS row just
        // stored.
        AppServer.getInstance().buildSystemSettingsList();
    }

    private static void ticket(Connection con, long id, long number, long product) throws Exception {
        // Each ticket has route stop 7 and one line whose id equals the ticket id, with inventory
        // 25.
        update(con, "insert into SOILTICKET (SOILTICKET_ID, SOILTICKETNUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, ROUTESTOPNUMBER, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, 7, DATE '2026-03-02', 1, CURRENT_TIMESTAMP)", id, number, CUSTOMER, PLANT);
        update(con, "insert into SOILTICKETLINE (SOILTICKETLINE_ID, SOILTICKET_ID, PRODUCT_ID, INVOICELINENUMBER, INVENTORY, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 1, 25, 1, CURRENT_TIMESTAMP)", id, id, product);
    }

    @Test
    public void oneCsvLinePerCopyOfTheCustomersProductGroups() throws Exception {
        // The id 0L matches no inserted ticket; since the file has only two lines, it adds none.
        inPlantSession(PLANT, "AU15S", PLANT, "AU15SBU", () -> Main.getBean(PrintSoilTicketToTextFileHUE.class)
                .printSoilTicket(null, new ArrayList<>(Arrays.asList(TICKET, TICKET_NO_COPIES, 0L)), 1, null));
        List<Path> files = printed("AU15S", "SOILTICKET");
        assertEquals(files.toString(), 1, files.size());
        // The file is read as ISO-8859-1 and split on CRLF; String.split drops the trailing empty
        // piece after the final CRLF.
        List<String> lines = Arrays.asList(new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1).split("\r\n"));
        assertEquals(lines.toString(), 2, lines.size());
        for (String line : lines) {
            // quotes become blanks and commas go in the legal name; no route, so its field stays empty
            assertEquals(line, "\"9130001\",\"AU15  Soil  Ltd\",\"000000000345\",\"7\",,\"2\",", line.substring(0, line.indexOf(",\"2\",") + 5));
            // The last field, after the last comma, is the ticket's quoted invoice date, month
            // first.
            assertEquals(line, "\"03/02/2026\"", line.substring(line.lastIndexOf(',') + 1));
        }
    }
}
