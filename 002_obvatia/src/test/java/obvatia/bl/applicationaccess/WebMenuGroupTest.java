/*
 * Creates a web menu group through the plant manager's genericCreate, inside a nested session
 * opened on the server session before the tests and ended after them. It then checks with SQL that
 * exactly one row carries its description and that this row's WEBMENUGROUP_ID equals the id
 * genericCreate returned.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.IPlantMgr;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web portal menu groups created through a manager's generic create, as a client creates them.
 */
public class WebMenuGroupTest {

    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IPlantMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void aNewGroupIsStoredOnceUnderTheIdItWasGiven() throws Exception {
        WebMenuGroup group = new WebMenuGroup();
        group.setFactoryDescription("Laundry web reports");
        group.setActive(true);
        long id = mgr.genericCreate(group);
        assertEquals(1, TestServer.number("select count(*) from WEBMENUGROUP where FACTORYDESCRIPTION = 'Laundry web reports'"));
        // The count of one asserted above makes this single-value select unambiguous.
        assertEquals(id, TestServer.number("select WEBMENUGROUP_ID from WEBMENUGROUP where FACTORYDESCRIPTION = 'Laundry web reports'"));
    }
}
