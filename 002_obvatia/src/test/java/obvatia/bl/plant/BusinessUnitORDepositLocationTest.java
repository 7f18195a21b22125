package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: a client (remote bridge, logged-in session) stores a business unit with new OR deposit
 * locations; when asked, the sterile and non-sterile OR packs the unit produced that lie in deposit
 * on the old locations move to the new ones.
 */
public class BusinessUnitORDepositLocationTest {

    private static final long BU = 7901001L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = EmployeeDialogCheckTest.remotePlantMgr(7901001L, "PL79ORD");
        try (Connection con = TestServer.connection()) {
            // The unit takes plant, division and region from unit 1 and starts on S-OLD and N-OLD,
            // the old locations passed in below.
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID, DEPOSITLOCATIONSTERILE, DEPOSITLOCATIONNONSTERILE) "
                    + "select ?, 'PL79OR', 'OR test unit', PLANT_ID, DIVISION_ID, REGION_ID, 'S-OLD', 'N-OLD' from BUSINESSUNIT where BUSINESSUNIT_ID = 1", BU);
            // in deposit (stay 45): a sterile and a non-sterile pack, a sterile pack on another location;
            // a sterile pack in transit (stay 46)
            pack(con, 7901001L, 1345L, 1L, "S-OLD");
            // This is the non-sterile pack of the stay, so it has no treatment type.
            pack(con, 7901002L, 1345L, null, "N-OLD");
            // It is on a location that is not the unit's old one, so it must never move.
            pack(con, 7901003L, 1345L, 1L, "S-OTHER");
            // Stay 1346 is in transit, so this pack must stay on S-OLD although its location
            // matches.
            pack(con, 7901004L, 1346L, 1L, "S-OLD");
        }
    }

    private static void pack(Connection con, long id, long stayID, Long treatmentTypeID, String location) throws Exception {
        // The primary id joins the unit code and the pack id, so each pack's primary id is
        // distinct.
        update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID) values (?, ?, ?, ?)", id, "PL79OR" + id, BU, stayID);
        update(con, "insert into UNIQUEORPACK (UNIQUEITEM_ID, PRODUCEDBYBU_ID, TREATMENTTYPE_ID, DEPOSITSTOCKLOCATION) values (?, ?, ?, ?)",
                id, BU, treatmentTypeID, location);
    }

    private static String locations() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection()) {
            // Ordered by id, so the result lists the four packs in seed order: in deposit sterile,
            // non-sterile, other location, in transit.
            ResultSet rs = con.createStatement().executeQuery("select DEPOSITSTOCKLOCATION from UNIQUEORPACK where UNIQUEITEM_ID between 7901001 and 7901004 order by UNIQUEITEM_ID");
            while (rs.next()) {
                sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
            }
        }
        return sb.toString();
    }

    @Test
    public void packsInDepositMoveWithTheUnitsNewLocationsWhenAsked() throws Exception {
        BusinessUnit bu = mgr.genericLoad(BU, BusinessUnit.class);
        bu.setDepositLocationSterile("S-MID");
        bu.setDepositLocationNonSterile("N-MID");
        // With false only the unit takes the new locations. No pack may move.
        mgr.updateBusinessUnitAndORDepositLocations(bu, "S-OLD", "N-OLD", false);
        assertEquals("S-MID", mgr.genericLoad(BU, BusinessUnit.class).getDepositLocationSterile());
        assertEquals("S-OLD,N-OLD,S-OTHER,S-OLD", locations());

        bu = mgr.genericLoad(BU, BusinessUnit.class);
        bu.setDepositLocationSterile("S-NEW");
        bu.setDepositLocationNonSterile("N-NEW");
        mgr.updateBusinessUnitAndORDepositLocations(bu, "S-OLD", "N-OLD", true);
        // Only the two packs in deposit on the old locations move. S-OTHER and the pack in transit
        // keep their locations.
        assertEquals("S-NEW,N-NEW,S-OTHER,S-OLD", locations());
    }
}
