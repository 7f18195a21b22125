package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 new general price list: the proposed code is the highest numeric code of the same price
 * type plus one; codes that are not numbers and lists of other price types do not count. A list
 * can be made the default only when its price type has none yet in that currency.
 * Ids 9950300... (price types 9950 and 9951 are used only here).
 */
public class PriceListCodeProposalTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The codes of type 9950 are "7", "12" and "AB". They are compared as numbers, so 12 is
        // the highest and the proposal is "13". As strings "7" would be highest. "AB" does not
        // count.
        priceList(9950301, 9950, "7");
        priceList(9950302, 9950, "12");
        priceList(9950303, 9950, "AB");
        // Type 9951 has only "40", so its proposal is "41". The 12 of type 9950 does not count.
        priceList(9950304, 9951, "40");
        // Type 9952 has only a code that is not a number, so its proposal is "1". So is the
        // proposal for 9953, which has no list.
        priceList(9950305, 9952, "XY");
        // Only 9950302 is the default, in currency 9950391. 9950301 is in currency 9950392 but is
        // not the default.
        TestServer.update("update GENERALPRICELIST set CURRENCY_ID = 9950391, DEFAULTPRICELIST = 'Y' where GENERALPRICELIST_ID = 9950302");
        TestServer.update("update GENERALPRICELIST set CURRENCY_ID = 9950392, DEFAULTPRICELIST = 'N' where GENERALPRICELIST_ID = 9950301");
    }

    private static void priceList(long id, int priceType, String code) throws Exception {
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (?, ?, ?, 'Code proposal', 'Y')",
                id, priceType, code);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void highestNumericCodeOfThePriceTypePlusOne() throws Exception {
        assertEquals("13", mgr.getMaxNumericCodeForType(9950));
        assertEquals("41", mgr.getMaxNumericCodeForType(9951));
    }

    @Test
    public void withoutNumericCodeTheProposalIsOne() throws Exception {
        assertEquals("1", mgr.getMaxNumericCodeForType(9952));
        assertEquals("1", mgr.getMaxNumericCodeForType(9953));
    }

    @Test
    public void defaultListIsFoundPerPriceTypeAndCurrency() throws Exception {
        assertTrue(mgr.hasDefaultPriceForSelectedCurrency(9950, 9950391L));
        assertFalse("a list that is not the default does not count", mgr.hasDefaultPriceForSelectedCurrency(9950, 9950392L));
        // The default in currency 9950391 belongs to type 9950, not 9951.
        assertFalse(mgr.hasDefaultPriceForSelectedCurrency(9951, 9950391L));
    }
}
