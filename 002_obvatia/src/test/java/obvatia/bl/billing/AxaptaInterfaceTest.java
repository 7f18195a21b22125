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

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-44: the plant process that imports the payment conditions of Axapta
 * (AxaptaInterface.importPaymentConditionsFromFromAxapta) reads the CPC_*.xml files of IMPDIRPAYMENTAXAPTA: the
 * customer of ACCOUNTNR, when it is its own debtor, gets the payment terms of PAYMENTTERM and the bank account,
 * and payment type 6 for INCC (else DEFAULTPAYMENTTYPE); a customer billed through another debtor is refused.
 */
public class AxaptaInterfaceTest {

    private static final long PLANT = 5300700;

    @Test
    public void paymentConditionsOfOwnDebtorsAreImported() throws Exception {
        TestServer.start();
        File folder = Files.createTempDirectory("p5c-axapta").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 44, "Import payment conditions from Axapta");
            plant(con, PLANT, "P5C9");
            setting(con, PLANT, "IMPDIRPAYMENTAXAPTA", folder.getPath(), "S");
            setting(con, PLANT, "DEFAULTPAYMENTTYPE", "1", "I");
            AppServer.getInstance().buildSystemSettingsList();
            exec(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS) values (?, 'P5CN14', 14)", PLANT);
            customer(con, PLANT + 1, PLANT + 1);
            customer(con, PLANT + 2, PLANT + 1);
            write(folder, "CPC_1.xml", PLANT + 1, "INCC", "NL01P5C");
            write(folder, "CPC_2.xml", PLANT + 2, "INVOICE", "NL02P5C");

            runOnce(con, 5300710, PLANT, 44);
            assertEquals(6, number(con, "select PAYMENTTYPE from CUSTOMER where CUSTOMER_ID = ?", PLANT + 1));
            assertEquals(PLANT, number(con, "select PAYMENTTERMS_ID from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? and BANKACCOUNT = 'NL01P5C'", PLANT + 1));
            // billed through another debtor: not changed, the file goes to the error folder
            assertEquals(-1, number(con, "select PAYMENTTERMS_ID from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? and PAYMENTTERMS_ID is not null", PLANT + 2));
            assertTrue(new File(folder, "error/CPC_2.xml").isFile());
            assertTrue(new File(folder, "done/CPC_1.xml").isFile());
        }
    }

    private static void customer(Connection con, long id, long debtor) throws Exception {
        exec(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID, PAYMENTTYPE) values (?, ?, 'P5C Axapta', 'Y', ?, 1, 1)", id, id, debtor);
        exec(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (?)", id);
    }

    private static void write(File folder, String name, long account, String paymentType, String bankAccount) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CUSTPAYMCOND>\n <RECORD ACCOUNTNR=\"" + account + "\"\n  PAYMENTTERM=\"P5CN14\"\n  PAYMENTTYPE=\""
                + paymentType + "\"\n  BANKACCOUNT=\"" + bankAccount + "\"/>\n</CUSTPAYMCOND>\n";
        Files.write(new File(folder, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
