/*
 * Logs in the G13 station and seeds notes for two customers with zip code 9000. It also gives
 * route 6400071 a driving day and a route control on 2031-07-09, then builds two scans with the
 * later customer listed first. No remote method prints the cards, so the test finds the station's
 * server session and opens a nested session and a logging transaction on it. It calls the bean
 * directly: initialize with the date, then printDispatchCards. The finally block releases the
 * transaction and session in the reverse order of opening.
 */
package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.PLANT;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.note;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.util.ABSFolders;

import org.junit.Test;

/**
 * G13: dispatch cards of delivery scans (no caller in the client slice: run through the bean in the
 * session of a logged-in station) are printed to DISPATCHCARDS_&lt;station&gt;_&lt;time&gt;.TXT in the
 * plant's print jobs folder, in customer-number order, as many copies per scan as it has cards: the
 * customer's number, name, street, city and zip code, the day code and number of the route of the
 * route control, and the delivery date.
 */
public class PrintDispatchCardsToTextFileTest {

    @Test
    public void cardsPerScanInCustomerOrder() throws Exception {
        // The returned manager is unused; only the server session this login creates is needed,
        // and stationSession finds it.
        ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            // Customer 6400072 is seeded first, so insertion order differs from the expected print
            // order.
            note(con, 6400072, "G13 Card Later", true);
            note(con, 6400071, "G13 Card First", true);
            // The zip code prints after the city, as "Gent 9000".
            update(con, "update ADDRESS set ZIPCODE = '9000' where ADDRESS_ID in (6400071, 6400072)");
            // The route's driving day supplies the day code printed on the card.
            update(con, "update ROUTE set PLANT_ID = ?, DRIVINGDAY_ID = 3 where ROUTE_ID = 6400071", PLANT);
            // This route control is the one passed to the printer; its date prints as 09-07-2031.
            update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) values (6400071, 6400071, ?, DATE '2031-07-09')", PLANT);
        }
        ArrayList<DeliveryScan> scans = new ArrayList<DeliveryScan>();
        // Later customer first, with one card.
        scans.add(scan(6400072, "G13 Card Later", 1));
        // First customer second, with two cards; the printer must still put it first.
        scans.add(scan(6400071, "G13 Card First", 2));
        // The nested session makes getCurrentSysUserID below return the station's user.
        AppServer.startNestedSession(stationSession());
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "PrintDispatchCardsToTextFileTest", "test");
        // Makes the logging transaction current for the bean's work.
        AppServer.startNestedTransaction(trans);
        try {
            PrintDispatchCardsToTextFile printer = Main.getBean(PrintDispatchCardsToTextFile.class);
            // initialize with the driving date must come before printing.
            printer.initialize(Date.valueOf("2031-07-09"));
            // Prints the scans for route control 6400071.
            printer.printDispatchCards(null, scans, 6400071L);
        } finally {
            // Ends the transaction first, then releases it, then ends the session, even if
            // printing threw.
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
            AppServer.endNestedSession();
        }

        String text = printed();
        // One card block: number, padded name, street and city with zip, separated by CRLF blank
        // lines.
        String first = "  6400071\r\n\r\n\r\n  G13 Card First               \r\n\r\n  Main street 1                \r\n\r\n  Gent 9000                    \r\n";
        // Both customers share "Main street 1", so 3 occurrences mean two cards plus one.
        assertEquals("two cards of the first customer, then one", 3, text.split("Main street 1").length - 1);
        // The first customer's card precedes the other customer's name even though its scan was
        // added second.
        assertTrue(text, text.indexOf(first) >= 0 && text.indexOf(first) < text.indexOf("G13 Card Later"));
        // Day code and route number, then the date as dd-MM-yyyy.
        assertTrue(text, text.contains("                    WE      71\r\n\r\n                    09-07-2031\r\n"));
    }

    /**
     * The customer number is set equal to the id; cards is the number of copies printed.
     */
    private static DeliveryScan scan(long customerID, String name, int cards) {
        DeliveryScan ds = new DeliveryScan();
        CustomerLink link = new CustomerLink(customerID);
        link.setCustomerNumber(customerID);
        link.setName(name);
        ds.setCustomerLink(link);
        ds.setNumberOfDispatchCards(cards);
        return ds;
    }

    /** The server session of the test station's login. */
    private static Session stationSession() {
        // The first session of station G13-WS wins; if the login made none, the test fails.
        for (Session session : AppServer.getInstance().getAllSessions()) {
            if ("G13-WS".equals(session.getWorkstationCode())) {
                return session;
            }
        }
        throw new AssertionError("no session of G13-WS");
    }

    /**
     * Same single-file read-and-delete as the other print tests, for the G13-WS dispatch card
     * file.
     */
    private static String printed() throws Exception {
        File folder = new File(ABSFolders.getInstance().getPrintJobsFolder(null));
        List<Path> files;
        try (Stream<Path> all = Files.walk(folder.toPath())) {
            files = all.filter(p -> p.getFileName().toString().matches("DISPATCHCARDS_G13-WS_.*\\.TXT")).collect(Collectors.toList());
        }
        assertEquals(files.toString(), 1, files.size());
        String text = new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
        Files.delete(files.get(0));
        return text;
    }
}
