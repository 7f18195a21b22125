/*
 * Checks that the third list of the product-line screen's combo data holds the washing processes
 * of type 0. The setup inserts one process of type 0 and one of type 1, and the test expects the
 * first but not the second.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: the product-line screen's combo data through the contract manager; its third list holds the
 * wash methods, the washing processes of type 0. Washing processes 99600xx of its own.
 */
public class PLPCScreenWashMethodsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // This process is of type 0, so it must appear with code M6-WASH.
        TestServer.update("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, COLOR, SORTCODE, TYPE) values (?, ?, ?, ?, ?)",
                9960001L, "M6-WASH", "BLUE", "01", 0);
        // This process is of type 1, so it must not be listed.
        TestServer.update("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, COLOR, SORTCODE, TYPE) values (?, ?, ?, ?, ?)",
                9960002L, "M6-OTHER", "RED", "02", 1);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void washMethodsListHoldsTheWashingProcessesOfTypeZero() throws Exception {
        ArrayList<?> info = Main.getBean(IContractMgr.class).getFixedInfoForCombosInPLPCScreen();
        ArrayList<?> washMethods = (ArrayList<?>) info.get(2);
        assertNotNull("wash methods not loaded", washMethods);
        boolean found = false;
        for (Object o : washMethods) {
            WashingProcess wp = (WashingProcess) o;
            assertFalse("washing process of another type listed", wp.getID() == 9960002L);
            // The flag is set once the type-0 process is seen with its code. The order of the list
            // does not matter.
            found |= wp.getID() == 9960001L && "M6-WASH".equals(wp.getCode());
        }
        assertTrue("wash method of type 0 missing", found);
    }
}
