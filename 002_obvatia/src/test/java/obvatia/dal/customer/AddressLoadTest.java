/*
 * Creates an address with only street, zip code and city through the contract manager's
 * genericCreate and reads it back with genericLoad by the returned id. It expects the unset house
 * number to come back as 0 and the extension as null. The class opens a nested session on the
 * server session before the test and ends it after all tests.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.customer.Address;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An address kept through a manager's generic operations as the client screens keep it: an address
 * entered without house number and extension loads back.
 */
public class AddressLoadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The manager calls below run inside this nested session, which endSession closes once the
        // class is done.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void addressWithoutHouseNumberLoadsBack() throws Exception {
        IContractMgr mgr = Main.getBean(IContractMgr.class);
        Address address = new Address();
        address.setStreet("Market square");
        address.setZipCode("1011 AB");
        address.setCity("Amsterdam");
        long id = mgr.genericCreate(address);
        Address loaded = mgr.genericLoad(id, Address.class);
        // Joining three fields into one string lets a single assertion check them; the house
        // number, never set, must load as 0.
        assertEquals("Market square|Amsterdam|0", loaded.getStreet() + "|" + loaded.getCity() + "|" + loaded.getHouseNr());
        assertNull(loaded.getHouseNrExt());
    }
}
