package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.PDWEBUser;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: the web users screen lists the web users by its criteria, and the converted password of a
 * listed user of the plant of the session's business unit is stored as the user's password (hashed)
 * on the way; users of other plants keep theirs. Web users 9740801 (plant of business unit 1,
 * converted), 9740802 (plant 9740801, converted), 9740803 (plant of business unit 1, not converted).
 */
public class WebUserConvertedPasswordTest {

    /**
     * Records whether the setup gave the server session a business unit, so endSession clears only
     * a business unit it set itself.
     */
    private static boolean businessUnitSet;
    private static long plant;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // The plant of the session's business unit; web users 1 and 3 go on it, and user 2 goes on
        // plant 9740801, which makes it another plant.
        plant = AppServer.getInstance().getServerSession().getCurrentBusinessUnit().getPlant().getID();
        // Inserts web users 9740801-9740803 with login names BILPW1-BILPW3, all with password
        // 'OLD'; user 3 gets a null converted password.
        for (int i = 1; i <= 3; i++) {
            TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, CONVERTEDPASSWORD, PLANT_ID, ACTIVE, SYSTEMUSER_ID, "
                    + "TIMESTAMP) values (?, ?, 'OLD', 'PLAIN', ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", 9740800 + i, "BILPW" + i, i == 3 ? null : "k",
                    i == 2 ? 9740801L : plant);
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void convertedPasswordsOfThePlantsUsersAreStored() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("loginName", 7, "BILPW", 9);
        // Run in a transaction because listing the users also writes their stored passwords.
        ArrayList<WEBUser> users = TestServer.inTransaction(() -> Main.getBean(CustomerService.class).getWebUsersAndUpdateConvertedPassword(sc));
        List<String> names = new ArrayList<String>();
        for (WEBUser user : users) {
            names.add(user.getLoginName());
        }
        assertEquals(List.of("BILPW1", "BILPW2", "BILPW3"), names);

        assertEquals(PDWEBUser.PASSWORD_ENCRYPTION_SHA256, TestServer.query("select PASSWORDENCRYPTION from WEBUSER where WEBUSER_ID = 9740801"));
        // The hash is taken over the user id as well as the converted password, so the expected
        // value holds only for id 9740801.
        assertEquals(obvatia.util.ABSEncryptionSHA256.hash(9740801, "k"), TestServer.query("select PASSWORD from WEBUSER where WEBUSER_ID = 9740801"));
        assertNull(TestServer.query("select CONVERTEDPASSWORD from WEBUSER where WEBUSER_ID = 9740801"));
        // 9740802 (other plant) and 9740803 (nothing converted) both keep 'OLD'.
        for (long other = 9740802; other <= 9740803; other++) {
            assertEquals("OLD", TestServer.query("select PASSWORD from WEBUSER where WEBUSER_ID = ?", other));
        }
        // The user of the other plant also keeps its converted password.
        assertEquals("k", TestServer.query("select CONVERTEDPASSWORD from WEBUSER where WEBUSER_ID = 9740802"));
    }
}
