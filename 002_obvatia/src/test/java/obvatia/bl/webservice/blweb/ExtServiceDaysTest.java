package obvatia.bl.webservice.blweb;

import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EXTSERVICEDAYS: a product group is planned in a range when its visit scheme has a delivery on a
 * day of the range. The test asks the visit scheme check of InterfaceBOSExtServiceDays directly,
 * with the range the function passes for a range wholly in the future (from its first day).
 */
public class ExtServiceDaysTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void aDeliveryOnTheFirstDayOfTheRangeIsPlanned() throws Exception {
        Date from = Date.valueOf("2030-06-12");
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        // the visit scheme of 2030: weeks 0 to 54, one delivery, on the first day of the range
        Map<Integer, List<Integer>> scheme = new HashMap<Integer, List<Integer>>();
        for (int week = 0; week <= 54; week++) {
            scheme.put(week, new ArrayList<Integer>(Arrays.asList(0, 0, 0, 0, 0, 0, 0)));
        }
        scheme.get(cal.get(Calendar.WEEK_OF_YEAR)).set(ABSUtil.getABSDayOfWeek(from) - 1, 1);

        assertTrue(Main.getBean(InterfaceBOSExtServiceDays.class).checkVisitSchemeForDelivery(2030, scheme, from, Date.valueOf("2030-06-18")));
    }
}
