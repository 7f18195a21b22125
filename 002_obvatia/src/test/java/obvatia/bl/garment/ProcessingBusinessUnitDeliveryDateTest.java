package obvatia.bl.garment;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The expected delivery date of a prewashed product (setting CALCMETHODWOEDD 1) counts the prewash
 * days of the business unit that processes the product for the customer: the processing business
 * unit of the customer's activity of the product's group, not the customer's default business unit.
 * The program reaches ExpectedDeliveryDateHelper only with the EXTENDEDCUSTOMERSERVICE module of the
 * licence, which the test server has not, so the bean is called directly. Ids 9931000...
 */
public class ProcessingBusinessUnitDeliveryDateTest {

    private static boolean businessUnitSet;
    private static long plant;
    private static Object calcMethod;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // True only when this call gave the server session its business unit; endSession clears
        // the unit only in that case.
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        plant = AppServer.getInstance().getServerSession().getCurrentBusinessUnit().getPlant().getID();
        // The plant's current CALCMETHODWOEDD, kept so endSession can restore it. Null means there
        // was no row, and the row is deleted again afterwards.
        calcMethod = TestServer.query("select \"VALUE\" from SYSTEMSETTING where NAME = 'CALCMETHODWOEDD' and PLANT_ID = ?", plant);
        try (Connection con = TestServer.connection()) {
            TestServer.plant(con, 9931000, "PBU");
            // the customer's default unit prewashes in 1 day, the unit of its activity of the product in 3
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9931001, 'PBUD', 'Default unit', 9931000)");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9931002, 'PBUA', 'Activity unit', 9931000)");
            // Each unit gets the same count on all seven weekdays, so the result does not depend
            // on the weekday the start date falls on.
            for (long bu = 9931001; bu <= 9931002; bu++) {
                int days = bu == 9931001 ? 1 : 3;
                update(con, "insert into BUPREWASHDAYSDEFINITION (BUPREWASHDAYSDEFINITION_ID, BUSINESSUNIT_ID, STARTDATE, PREWASH_DAY1, PREWASH_DAY2, "
                        + "PREWASH_DAY3, PREWASH_DAY4, PREWASH_DAY5, PREWASH_DAY6, PREWASH_DAY7) values (?, ?, DATE '2000-01-01', ?, ?, ?, ?, ?, ?, ?)",
                        bu, bu, days, days, days, days, days, days, days);
            }
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (9931000, 'PBUACT')");
            update(con, "insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID) values (9931000, 9931000)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (9931000, 'PBUSHIRT', 'Y', 9931000, 2)");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID) values (9931000, 9931000, 'Processing unit customer', 'Y', 9931001)");
            // The customer's activity of the product's group is processed by 9931002, not by its
            // default unit 9931001.
            update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (9931000, 9931000, 9931002, 9931002)");
            TestServer.setting(con, plant, "CALCMETHODWOEDD", "1", "I");
        }
        // Rebuilds the cached settings so the value 1 of CALCMETHODWOEDD is read.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (calcMethod == null) {
            update("delete from SYSTEMSETTING where NAME = 'CALCMETHODWOEDD' and PLANT_ID = ?", plant);
        } else {
            update("update SYSTEMSETTING set \"VALUE\" = ? where NAME = 'CALCMETHODWOEDD' and PLANT_ID = ?", calcMethod, plant);
        }
        AppServer.getInstance().buildSystemSettingsList();
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void prewashDaysAreThoseOfTheUnitProcessingTheProductForTheCustomer() throws Exception {
        LocalDate start = LocalDate.now().plusDays(7);
        Date expected = TestServer.inTransaction(() -> Main.getBean(ExpectedDeliveryDateHelper.class)
                .calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(9931000, 9931000, -1, 9931000, 9931001,
                        ABSUtil.fromDateToLong(Date.valueOf(start)), false, 1, -1, 2).getDefaultDeliveryDate());
        // Three days means the activity unit's prewash days were counted; the default unit would
        // give start plus one day. With start a week ahead, the expected date is ten days from
        // today.
        assertEquals(start.plusDays(3).toString(), expected.toString());
    }
}
