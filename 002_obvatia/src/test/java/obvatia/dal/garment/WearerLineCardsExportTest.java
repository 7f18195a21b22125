/*
 * Over one JDBC connection, the test sets up a plant and a customer with a visit address. It adds
 * a route with a stop for that customer and one wearer with an employment and circulating
 * inventory of one product with a finishing method. It then registers process 17 and has
 * ProcessCleanUpWearersTest.runOnce run it as a plant process through the server. The plant and
 * runOnce helpers come from ProcessCleanUpWearersTest, so this test relies on how they create
 * plant rows and start runs. Afterwards it checks the status of the run and looks for the expected
 * line in the exported file.
 */
package obvatia.dal.garment;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.dal.garment.ProcessCleanUpWearersTest.plant;
import static obvatia.dal.garment.ProcessCleanUpWearersTest.runOnce;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.util.ABSFolders;

import org.junit.Test;

/**
 * D-17: the plant process "export wearers for line cards" run by the scheduler writes one CSV line
 * per wearer, product and route stop (route, stop, customer, visit address, wearer, product,
 * finishing method) to processes/linecards/Duluth_Wearers.csv in the log folder; ids 52001xx.
 */
public class WearerLineCardsExportTest {

    /**
     * Besides being the plant that runs the export, this id is also the customer's
     * DEFAULTBUSINESSUNIT_ID.
     */
    private static final long PLANT = 5200100;

    @Test
    public void wearersAreWrittenToTheLineCardFile() throws Exception {
        // The server is started inside the test because the port it returns is needed by runOnce.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            plant(con, PLANT, "P5BL");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, CITY, STATE, ZIPCODE) values (5200100, 'Main St, 5', 'Duluth', 'MN', '55802')");
            // The customer name contains a comma, and so does the street of the address above. In
            // the expected line each comma has become a space, which gives the double spaces.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, VISITADDRESS_ID) "
                    + "values (5200100, 5200100, 'P5B, line cards', ?, 5200100)", PLANT);
            // DRIVINGDAY_ID 3 is the first field of the expected line, route number 52 the second,
            // and stop number 7 the third.
            update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DRIVINGDAY_ID) values (5200100, 52, 3)");
            update(con, "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER) values (5200100, 5200100, 5200100, 7)");
            // The end date is null, which leaves an empty field after the formatted start date in
            // the expected line. That start date appears as month, day and year, with its comma
            // also turned into a space.
            update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DATEACTIVE, DATEINACTIVE) "
                    + "values (5200100, 5200100, 11, 'P5B Wearer', DATE '2026-03-02', null)");
            update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (5200100, 5200100)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (5200100, 'P5BSHIRT')");
            // A description is inserted for every row of LANGUAGES, so "Work shirt" is found
            // whichever language the export reads.
            update(con, "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) select 5200100, LANGUAGE_ID, 'Work shirt' from LANGUAGES");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (5200100, 'P5BF')");
            update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, FINISHINGMETHOD_ID, CIRCINVENTORY) "
                    + "values (5200100, 5200100, 5200100, 5200100, 5)");
            // merge with key (PROCESS_ID) updates process 17 if it already exists, otherwise it
            // inserts it. Either way the process ends up active, with the log file name
            // ExportLineCards.
            update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (17, 'Export wearers for line cards', 'ExportLineCards', 'Y', 1, CURRENT_TIMESTAMP)");

            // The arguments are the id of the new PLANTPROCESS row, the plant, the process and the
            // server port.
            runOnce(con, 5200117, PLANT, 17, port);

            // The run must have left STATUS 2 on its PLANTPROCESS row before the file is checked.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5200117"));
            File file = new File(ABSFolders.getInstance().getLogFolder() + File.separator + "processes" + File.separator + "linecards",
                    "Duluth_Wearers.csv");
            // readAllLines throws if the export did not write the file. The assertion message
            // passes the whole file, so a mismatch shows every line.
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            // commas inside values become spaces; an open end date stays empty
            assertTrue(lines.toString(), lines.contains("3,52,7,5200100,P5B  line cards,Main St  5,,Duluth,MN,55802,11,P5B Wearer,Mar 2  2026,,P5BSHIRT,Work shirt,P5BF"));
        }
    }
}
