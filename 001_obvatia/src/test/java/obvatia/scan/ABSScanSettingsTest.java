/*
 * Checks how ABSScanSettings reads the unique ID configurations from the server and what it
 * derives from them. The class setup logs in and inserts four configuration rows once. From those
 * rows, only the business unit 1 rows with package type 1 must come back. The test then checks the
 * generation and scan helpers on the full list, on single-entry lists, on an empty list and on
 * null.
 */
package obvatia.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.forms.ClientMainTest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * H4: the ID code configurations of the client's business unit, read from the server, and what
 * the scan screens derive from them.
 */
public class ABSScanSettingsTest {

    @BeforeClass
    public static void logInAndConfigure() throws Exception {
        ClientMainTest.logIn();
        try (Connection con = TestServer.connection()) {
            // If row 9131 already exists, the whole fixture is taken as present and all inserts
            // are skipped.
            if (con.createStatement().executeQuery("select 1 from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = 9131").next()) {
                return;
            }
            // garment codes of business unit 1: a generated primary range and a scanned secondary one;
            // a bag label range and a range of another business unit
            insert(con, 9131, 1, 1, 8, "Y", "Y");
            insert(con, 9132, 1, 1, 10, "N", "N");
            insert(con, 9133, 1, 3, 6, "N", "Y");
            insert(con, 9134, 2, 1, 7, "N", "Y");
        }
    }

    private static void insert(Connection con, long id, long businessUnitID, int packageType, int length, String generate,
            String primary) throws Exception {
        // TYPE, the range '0' to '99999999', IDCODEFORMAT and user are fixed. Note that the last
        // two parameters bind PRIMARYID before GENERATEIDCODES, the reverse of the method's
        // argument order.
        try (PreparedStatement ps = con.prepareStatement("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, "
                + "PACKAGETYPE, TYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE, PRIMARYID, GENERATEIDCODES, IDCODEFORMAT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 1, ?, '0', '99999999', ?, ?, 0, 1, CURRENT_TIMESTAMP)")) {
            ps.setLong(1, id);
            ps.setLong(2, businessUnitID);
            ps.setInt(3, packageType);
            ps.setInt(4, length);
            ps.setString(5, primary);
            ps.setString(6, generate);
            ps.executeUpdate();
        }
    }

    @Test
    public void garmentCodeConfigurationsOfTheBusinessUnitComeFromTheServer() {
        ArrayList<UniqueIdConfiguration> configurations = ABSScanSettings.getUniqueIdConfigurations();
        // Rows 9133 (package type 3) and 9134 (business unit 2) are left out, and 9131 comes
        // before 9132.
        assertEquals(2, configurations.size());
        assertEquals(9131L, configurations.get(0).getID());
        assertEquals(9132L, configurations.get(1).getID());
        assertEquals("BU1", configurations.get(0).getBusinessUnit().getCode());

        // The generation configuration is 9131, the only returned row with GENERATEIDCODES 'Y'.
        assertEquals(9131L, ABSScanSettings.getGenerationConfiguration(configurations).getID());
        assertTrue(ABSScanSettings.existsScanConfiguration(configurations));
        assertTrue(ABSScanSettings.isSecondaryConfigurationDefined(configurations));

        // only the generated primary range: nothing to scan, no secondary ID
        ArrayList<UniqueIdConfiguration> generatedOnly = new ArrayList<UniqueIdConfiguration>(Collections.singletonList(configurations.get(0)));
        // A list holding only the generated primary range has no scan configuration and no
        // secondary one.
        assertFalse(ABSScanSettings.existsScanConfiguration(generatedOnly));
        assertFalse(ABSScanSettings.isSecondaryConfigurationDefined(generatedOnly));
        // only the scanned range: no generation configuration
        assertNull(ABSScanSettings.getGenerationConfiguration(new ArrayList<UniqueIdConfiguration>(Collections.singletonList(configurations.get(1)))));
        // Null input gives null rather than an exception, and an empty list reports no scan
        // configuration.
        assertNull(ABSScanSettings.getGenerationConfiguration(null));
        assertFalse(ABSScanSettings.existsScanConfiguration(new ArrayList<UniqueIdConfiguration>()));
    }
}
