/*
 * Seeds two active dialogs, each with one flag option, opens a nested server session and takes
 * ApplicationAccessService from the application context. The test passes hand-built licence
 * contents to setInactiveDialogs inside a transaction. It then checks the DIALOGS and FLAGOPTIONS
 * rows by query against a count of active dialogs taken at the start. plant() wraps dialog codes
 * in one module of one plant, which is the shape those contents take.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.license.LicInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2 dialog licensing, as applied from the licence contents (ApplicationAccessMgr.storeAllFromLicFile,
 * whose caller AppServer.storeAllFromLicFile nothing in the slice calls; no licence is read here,
 * its parsed contents are given): a dialog licensed in no module of no plant is made inactive and
 * its flag options go, a dialog licensed for any plant (here twice) stays; contents without any
 * dialog deactivate nothing. Ids 9020301...
 */
public class UnlicensedDialogsInactiveTest {

    private static final long OFF = 9020301L;
    private static final long ON = 9020302L;

    /**
     * Taken from the context after the nested session is open, and shared by the test.
     */
    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        update("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 'AU12OFF', 'AU12 unlicensed', 'Y', 1, CURRENT_TIMESTAMP)", OFF);
        update("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 'AU12ON', 'AU12 licensed', 'Y', 1, CURRENT_TIMESTAMP)", ON);
        update("insert into FLAGOPTIONS (FLAGOPTIONS_ID, DIALOG_ID, OPTIONNAME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'AU12', 1, CURRENT_TIMESTAMP)", 9020311L, OFF);
        update("insert into FLAGOPTIONS (FLAGOPTIONS_ID, DIALOG_ID, OPTIONNAME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'AU12', 1, CURRENT_TIMESTAMP)", 9020312L, ON);
        // The nested session on the server's own session lets service calls run without a client
        // login; endSession closes it after the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void dialogsLicensedForNoPlantAreMadeInactive() throws Exception {
        // Counts every active dialog, not only the two seeded ones, so later checks compare
        // against this baseline rather than a fixed number.
        long active = number("select count(*) from DIALOGS where ACTIVE = 'Y'");

        // contents without a dialog: nothing is switched off
        LicInfo noDialogs = new LicInfo();
        noDialogs.setPlants(new ArrayList<>(List.of(plant("AU12A", new ArrayList<>()))));
        // inTransaction expects a value-returning call, hence the return null.
        TestServer.inTransaction(() -> { service.setInactiveDialogs(noDialogs); return null; });
        assertEquals(active, number("select count(*) from DIALOGS where ACTIVE = 'Y'"));

        // every other active dialog licensed for plant A, AU12ON for plant B as well
        List<String> licensed = new ArrayList<>();
        // Collects the codes of all active dialogs except OFF. Dialogs without a code are skipped
        // because only codes go into the licence contents.
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select CODE from DIALOGS where ACTIVE = 'Y' and CODE is not null and DIALOG_ID <> ?")) {
            ps.setLong(1, OFF);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    licensed.add(rs.getString(1));
                }
            }
        }
        LicInfo licInfo = new LicInfo();
        // ON is listed under both plants, so it is licensed twice, while OFF is in neither list.
        licInfo.setPlants(new ArrayList<>(List.of(plant("AU12A", licensed), plant("AU12B", List.of("AU12ON")))));
        TestServer.inTransaction(() -> { service.setInactiveDialogs(licInfo); return null; });

        assertEquals("N", TestServer.query("select ACTIVE from DIALOGS where DIALOG_ID = ?", OFF));
        assertEquals("Y", TestServer.query("select ACTIVE from DIALOGS where DIALOG_ID = ?", ON));
        // Exactly one fewer active dialog shows that no other dialog in the database was switched
        // off.
        assertEquals("only the unlicensed dialog is switched off", active - 1, number("select count(*) from DIALOGS where ACTIVE = 'Y'"));
        // OFF's flag option is gone, while ON's remains below.
        assertEquals(0, number("select count(*) from FLAGOPTIONS where FLAGOPTIONS_ID = ?", 9020311L));
        assertEquals(1, number("select count(*) from FLAGOPTIONS where FLAGOPTIONS_ID = ?", 9020312L));
    }

    /**
     * Each Dialogs gets only its code. The module and the plant carry fixed or repeated values:
     * the plant's code doubles as its name.
     */
    private static PlantInfo plant(String code, List<String> dialogCodes) {
        Module module = new Module("AU12MOD", "Y", "AU12 module", null);
        ArrayList<Dialogs> dialogs = new ArrayList<>();
        for (String dialogCode : dialogCodes) {
            Dialogs dialog = new Dialogs();
            dialog.setCode(dialogCode);
            dialogs.add(dialog);
        }
        module.setDialogList(dialogs);
        PlantInfo plantInfo = new PlantInfo(code, code);
        plantInfo.setModuleList(new ArrayList<>(List.of(module)));
        return plantInfo;
    }
}
