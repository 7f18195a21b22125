/*
 * Runs the Cobra export end to end. The test writes a process, a plant with its three export
 * settings, a market segment, two clusters, two addresses and three customers, then runs process
 * 54 once for the plant and inspects the CSV file left in a temporary folder. Only customer PLANT
 * + 1 sits in a cluster inside the range P5C-A to P5C-B, so exactly one line is expected. It
 * starts with the debtor's number, name and invoice address, followed by the customer's number,
 * name and visit address.
 */
package obvatia.bl.customer;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-54: the Cobra export (ExportToCobra.createExportFile) writes the customers of the clusters between
 * EXPCOBRAMINCLUSTER and EXPCOBRAMAXCLUSTER that are billed through a debtor, with their debtor, addresses and
 * market segment, to COBRA_yyyyMMdd.CSV in EXPDIRCOBRA; customers outside the cluster range are left out.
 */
public class ExportToCobraTest {

    /**
     * Base for every ID here: 5301000 is the debtor, 5301001 the customer in cluster P5C-A and
     * 5301002 the customer in cluster P5C-C, outside the range.
     */
    private static final long PLANT = 5301000;

    @Test
    public void customersOfTheClusterRangeAreExportedWithTheirDebtor() throws Exception {
        TestServer.start();
        // A fresh temporary folder, so the only COBRA_ file found later is the one this run
        // writes.
        File folder = Files.createTempDirectory("p5c-cobra").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 54, "Cobra export");
            plant(con, PLANT, "P5CD");
            setting(con, PLANT, "EXPDIRCOBRA", folder.getPath(), "S");
            setting(con, PLANT, "EXPCOBRAMINCLUSTER", "P5C-A", "S");
            setting(con, PLANT, "EXPCOBRAMAXCLUSTER", "P5C-B", "S");
            // Rebuilt after the settings rows are written and before the run, so that the export
            // works with the folder and cluster range set here.
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (?, 'P5CHC')", PLANT);
            update(con, "insert into MARKETSEGMENT_DESC (MARKETSEGMENT_ID, LANGUAGE_ID, DESCRIPTION) values (?, 1, 'Health care')", PLANT);
            // Cluster P5C-A lies inside the configured range and P5C-C outside it; the debtor
            // itself belongs to no cluster.
            update(con, "insert into CUSTOMERCLUSTER (CLUSTER_ID, CODE) values (?, 'P5C-A')", PLANT + 1);
            update(con, "insert into CUSTOMERCLUSTER (CLUSTER_ID, CODE) values (?, 'P5C-C')", PLANT + 2);
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Debtor street 1', '5301', 'Debtor city')", PLANT);
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Visit street 2', '5302', 'Visit city')", PLANT + 1);
            // Every customer names PLANT as its debtor, PLANT itself included.
            customer(con, PLANT, "P5C Cobra debtor", PLANT);
            customer(con, PLANT + 1, "P5C Cobra customer", PLANT);
            customer(con, PLANT + 2, "P5C Cobra other", PLANT);
            update(con, "insert into CUSTOMERSPERCLUSTER (CLUSTER_ID, CUSTOMER_ID) values (?, ?)", PLANT + 1, PLANT + 1);
            update(con, "insert into CUSTOMERSPERCLUSTER (CLUSTER_ID, CUSTOMER_ID) values (?, ?)", PLANT + 2, PLANT + 2);

            runOnce(con, 5301010, PLANT, 54);
            // Matches on prefix and suffix only, since the date part of the file name depends on
            // the day of the run.
            File[] files = folder.listFiles((d, n) -> n.startsWith("COBRA_") && n.endsWith(".CSV"));
            assertEquals(1, files.length);
            // Read as ISO-8859-1, so every byte decodes to exactly one character whatever it
            // holds.
            List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1);
            // The list itself is the failure message, so an extra line shows which customer
            // slipped in.
            assertEquals(lines.toString(), 1, lines.size());
            String line = lines.get(0);
            assertTrue(line, line.startsWith("\"5301000\";\"P5C Cobra debtor\";\"Debtor street 1\";\"5301\";\"Debtor city\";\"5301001\";\"P5C Cobra customer\";\"Visit street 2\""));
            // The market segment is expected as its code and description joined by a space.
            assertTrue(line, line.contains("\"P5CHC Health care\""));
        }
    }

    /**
     * Inserts an active customer whose CUSTOMERNUMBER equals its ID, with language 1, market
     * segment PLANT, invoice address PLANT and visit address PLANT + 1. It is active from the
     * current date with an open-ended inactive date.
     */
    private static void customer(Connection con, long id, String name, long debtor) throws Exception {
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID, MARKETSEGMENT_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (?, ?, ?, 'Y', ?, 1, ?, ?, ?, CURRENT_DATE, DATE '9999-12-31')", id, id, name, debtor, PLANT, PLANT, PLANT + 1);
    }
}
