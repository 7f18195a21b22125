package obvatia.bl.billing;

import static obvatia.dal.billing.CloseRemitBatchPortalTest.exec;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.number;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.plant;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.process;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.runOnce;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-58: the POS financial export of the customers (PosFinancialInterface.export(1)) writes each active customer
 * not yet exported (or changed in its billing since) to a posarbcus*.dat file of FINEXPORTDIRECTORY and marks it
 * exported; a customer whose mail address has no two-letter state is left out and stays to be exported.
 */
public class PosFinancialInterfaceTest {

    private static final long PLANT = 5300900;

    @Test
    public void customersWithAValidAddressAreExportedOnce() throws Exception {
        TestServer.start();
        File folder = Files.createTempDirectory("p5c-pos").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 58, "POS export customers");
            plant(con, PLANT, "P5CC");
            setting(con, PLANT, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            exec(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, '53', 'P5C POS unit', ?)", PLANT, PLANT);
            exec(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'P5')", PLANT);
            customer(con, PLANT + 1, "NY");
            customer(con, PLANT + 2, "NEW YORK");

            runOnce(con, 5300910, PLANT, 58);
            File[] files = folder.listFiles((d, n) -> n.startsWith("posarbcus"));
            assertEquals(1, files.length);
            // the export takes the customers of every plant: only this test's customers are looked at
            List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1).stream()
                    .filter(l -> l.contains(";530090")).collect(Collectors.toList());
            assertEquals(lines.toString(), 1, lines.size());
            assertTrue(lines.get(0), lines.get(0).startsWith("ABS;CREATE;5300901;053;7;") && lines.get(0).contains(";P5C POS 1;POS street 1;;POS city;NY;5300;P5;"));
            assertEquals(1, number(con, "select count(*) from CUSTOMER where CUSTOMER_ID = ? and EXPORTDATEFIN is not null", PLANT + 1));
            assertEquals(1, number(con, "select count(*) from CUSTOMER where CUSTOMER_ID = ? and EXPORTDATEFIN is null", PLANT + 2));

        }
    }

    private static void customer(Connection con, long id, String state) throws Exception {
        exec(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY, STATE) values (?, 'POS street 1', '5300', 'POS city', ?)", id, state);
        exec(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, "
                + "MAILADDRESS_ID, PHONENO, DATEACTIVE, DATEINACTIVE) values (?, ?, 'P5C POS', ?, 'Y', ?, ?, 1, ?, ?, '555-123-4567', CURRENT_DATE - 10, DATE '2999-12-31')",
                id, id, "P5C POS " + (id - PLANT), PLANT, id, PLANT, id);
        exec(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, DISTRICT, STATEMENTFLAGCODE, TIMESTAMP) values (?, 7, 1, CURRENT_TIMESTAMP)", id);
    }
}
