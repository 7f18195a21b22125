/*
 * Checks the Orbital card gateway round trip: the export (98) writes the plant's new card
 * transactions to a file and marks them exported, and the import (99) reads a response file and
 * authorizes or rejects each one. The single test seeds a plant, its settings, a customer and two
 * card payments of 25 and 10 with AR transactions. It then runs the export, checks the file and
 * statuses, writes a response file by hand, runs the import and checks the resulting statuses and
 * the moved file. The after-class hook deletes both card transactions again.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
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
import obvatia.util.ABSCripto;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * D-98 and D-99: the card transactions of the Orbital gateway (CREDITCARDGATEWAY other than 1). The export (98)
 * writes the plant's new card transactions, with the customer's card profile and amount, to a file of
 * EXPORTDIRORBITAL and marks them exported; the import (99) reads the gateway's response files of
 * IMPORTDIRORBITAL: proc status 0 with response 00 authorizes a transaction, anything else rejects it.
 */
public class ProcessCreditCardTransactionOrbitalTest {

    /**
     * The plant, unit, currency, customer and customer link all use this id; the card and AR
     * transactions use PLANT + 1 and PLANT + 2.
     */
    private static final long PLANT = 5300600;

    /** The settlement runs of every gateway take all open card transactions: the declined one of this test goes. */
    @AfterClass
    public static void removeTransactions() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Deletes both card transactions by id; their AR transactions stay.
            update(con, "delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (?, ?)", PLANT + 1, PLANT + 2);
        }
    }

    @Test
    public void exportedTransactionsAreAuthorizedOrRejectedByTheResponse() throws Exception {
        // The server is started in the test itself, as there is no class setup.
        TestServer.start();
        // Fresh temporary folders, so the export folder holds only this run's file and the import
        // folder only the response written below.
        File exportDir = Files.createTempDirectory("p5c-orb-out").toFile();
        File importDir = Files.createTempDirectory("p5c-orb-in").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 98, "Export card transactions to Orbital");
            process(con, 99, "Import card transactions from Orbital");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'P5C8', 'P5C card', 2, 2, 0)", PLANT);
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'P5C8', 'P5C Orbital plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'P5C8B', 'P5C Orbital unit', ?)", PLANT, PLANT);
            setting(con, PLANT, "LOGDESTINATION", "0", "I");
            // Gateway 0 selects the Orbital path (any value other than 1).
            setting(con, PLANT, "CREDITCARDGATEWAY", "0", "I");
            setting(con, PLANT, "CASHAPPLEARLYPAYDISCOUNT", "0", "I");
            setting(con, PLANT, "MAXDISCOUNTCASHAPPL", "0", "F");
            // The export and import folders are per-plant settings pointing at the temporary
            // folders.
            setting(con, PLANT, "EXPORTDIRORBITAL", exportDir.getPath(), "S");
            setting(con, PLANT, "IMPORTDIRORBITAL", importDir.getPath(), "S");
            // Rebuilt only after all settings of the plant are written, before any run.
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID) "
                    + "values (?, ?, 'P5C Orbital customer', 'Y', ?, ?, ?, 1)", PLANT, PLANT, PLANT, PLANT, PLANT);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", PLANT, PLANT);
            // Two new card payments of 25 and 10, both with status 0.
            transaction(con, PLANT + 1, 25);
            transaction(con, PLANT + 2, 10);

            // After the export, a single file with one line per transaction is expected.
            runOnce(con, 5300610, PLANT, 98);
            File[] exported = exportDir.listFiles();
            assertEquals(1, exported.length);
            List<String> lines = Files.readAllLines(exported[0].toPath(), StandardCharsets.UTF_8);
            assertEquals(lines.toString(), 2, lines.size());
            // The first line starts with the id, the profile number in clear text (stored
            // encrypted) and the amount at two decimals: 5300601;4711;25.00;.
            assertTrue(lines.toString(), lines.get(0).startsWith((PLANT + 1) + ";4711;25.00;"));
            // Both transactions are marked exported, status 1.
            assertEquals(2, number(con, "select count(*) from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID in (?, ?) and STATUS = 1", PLANT + 1, PLANT + 2));

            // Response fields are id;proc status;response;authorization;reference;message: the
            // first line (0 and 00) approves, the second (0 and 05) does not.
            Files.write(new File(importDir, "response.txt").toPath(), ((PLANT + 1) + ";0;00;A123;REF1;Approved\r\n" + (PLANT + 2) + ";0;05;;REF2;Do not honor\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The import run on the response file written above.
            runOnce(con, 5300611, PLANT, 99);
            // Approved: status 2.
            assertEquals(2, number(con, "select STATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?", PLANT + 1));
            // Proc status 0 but response 05: rejected, status 3.
            assertEquals(3, number(con, "select STATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?", PLANT + 2));
            // the transaction keeps its payment
            assertEquals(PLANT + 1, number(con, "select ARTRANSACTION_ID from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?", PLANT + 1));
            // The read response file is moved to a processed subfolder of the import folder.
            assertTrue(new File(new File(importDir, "processed"), "response.txt").isFile());
        }
    }

    /** A new card payment of the customer with its AR transaction. */
    private static void transaction(Connection con, long id, double amount) throws Exception {
        // A credit ('C') AR transaction of type 4 with the same id as its card transaction; it is
        // open, nothing is applied yet, and it is its own original transaction.
        update(con, "insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, "
                + "DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, TOTALAPPLIEDAMOUNT, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN) "
                + "values (?, ?, ?, ?, CURRENT_DATE, 'C', 4, ?, ?, 0, ?, ?, 'Y')", id, PLANT, PLANT, PLANT, PLANT, amount, PLANT, id);
        // The card transaction links to that AR transaction, starts at status 0 with origin 1, and
        // stores the profile number 4711 encrypted.
        update(con, "insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, BUSINESSUNIT_ID, CREATIONDATE, ORIGIN, ARTRANSACTION_ID, STATUS, PROFILENUMBER, AMOUNT, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, CURRENT_DATE, 1, ?, 0, ?, ?, 1, CURRENT_TIMESTAMP)", id, PLANT, id, ABSCripto.encryptPassword("4711"), amount);
    }
}
