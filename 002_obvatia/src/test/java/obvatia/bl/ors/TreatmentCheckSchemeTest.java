/*
 * Checks that treatment check schemes can be created, deactivated and then listed with only the
 * active ones, through the contract manager's generic calls in a nested server session. The setup
 * inserts PWB-T2 and PWB-T1 as active and PWB-T0 as inactive in one multi-row insert.
 */
package obvatia.bl.ors;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G25: the treatment check schemes of OR pack products, kept through a manager's generic
 * operations as the client screens keep OR master data: created, deactivated, and listed with the
 * active filter the product screens use (only active ones, by code).
 */
public class TreatmentCheckSchemeTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection()) {
            con.createStatement().executeUpdate("insert into TREATMENTCHECKSCHEME (TREATMENTCHECKSCHEME_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values "
                    + "(97501, 'PWB-T2', 'Check after 20 sterilizations', 'Y', 1, CURRENT_TIMESTAMP), (97502, 'PWB-T1', 'Check after 10 sterilizations', 'Y', 1, CURRENT_TIMESTAMP), "
                    + "(97503, 'PWB-T0', 'Old scheme', 'N', 1, CURRENT_TIMESTAMP)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void schemesAreKeptAndOnlyActiveOnesOffered() throws Exception {
        TreatmentCheckScheme scheme = new TreatmentCheckScheme();
        scheme.setCode("PWB-T3");
        scheme.setDescription("Check after 30 sterilizations");
        // The scheme is created without setting its active flag, yet it loads back as active.
        long id = mgr.genericCreate(scheme);
        TreatmentCheckScheme loaded = mgr.genericLoad(id, TreatmentCheckScheme.class);
        assertEquals("PWB-T3 Check after 30 sterilizations true", loaded.getCode() + " " + loaded.getDescription() + " " + loaded.isActive());
        TreatmentCheckScheme old = mgr.genericLoad(97502L, TreatmentCheckScheme.class);
        old.setActive(false);
        // Deactivates PWB-T1 so the listing below must leave it out.
        mgr.genericUpdate(old);

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("active_YN", 1, true, 9);
        List<String> codes = new ArrayList<String>();
        for (Object o : mgr.genericGetAll(sc, TreatmentCheckScheme.class)) {
            TreatmentCheckScheme offered = (TreatmentCheckScheme) o;
            // Other schemes in the shared test database are ignored by keeping only this test's
            // PWB- codes.
            if (offered.getCode().startsWith("PWB-")) {
                codes.add(offered.getCode() + " " + offered.getDescription());
            }
        }
        // T0 was inactive from the start and T1 was just deactivated, which leaves T2 and the new
        // T3 in code order.
        assertEquals("[PWB-T2 Check after 20 sterilizations, PWB-T3 Check after 30 sterilizations]", codes.toString());
    }
}
