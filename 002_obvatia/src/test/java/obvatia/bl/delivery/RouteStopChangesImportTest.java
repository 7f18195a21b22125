package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.PLANT;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import obvatia.util.ABSFolders;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: the import of route stop changes from the external route optimization through the delivery
 * manager (remote bridge, logged-in session) reads the ROUTECHANGESIMPFILENAME file of the plant,
 * one "old route,old stop,new route,new stop" line per move: a line with another number of fields,
 * a field that is not a number, a route number the plant does not have or a route without a route
 * control from today on is counted as an error line and logged to ImportRouteStopChanges_*.txt. A
 * test run leaves the file; a real run renames it to &lt;name&gt;_&lt;date&gt;_&lt;time&gt;.OLD. (Moving a
 * stop loads its route controls, which stops on H2: see the README.)
 */
public class RouteStopChangesImportTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID) values (9110201, 9121, 'G13 old route', ?)", PLANT);
        update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID) values (9110202, 9122, 'G13 new route', ?)", PLANT);
    }

    @Test
    public void wrongLinesAreCountedAndOnlyARealRunRenamesTheFile() throws Exception {
        File dir = Files.createTempDirectory("g13stopchg").toFile();
        File file = new File(dir, "changes.csv");
        // Each line fails a different check: 1 has three fields, 2 has a non-numeric old route,
        // route 9129 does not exist for the plant, and route 9121 exists but has no route control
        // from today on.
        Files.write(file.toPath(), Arrays.asList("1,2,3", "X1,1,9122,2", "9129,1,9122,2", "9121,1,9122,2"), StandardCharsets.ISO_8859_1);
        plantSetting("ROUTECHANGESIMPFILENAME", file.getAbsolutePath(), "S");

        // true makes this a test run: lines are checked and logged, but the file stays where it
        // is.
        mgr.importRouteStopChangesFromExternalRouteOptimization(null, true);
        String log = log();
        assertTrue(log, log.contains("Log error at line 1: Line not ok 1,2,3"));
        assertTrue(log, log.contains("Log error at line 2: Old route not number"));
        assertTrue(log, log.contains("Log error Old route not found"));
        assertTrue(log, log.contains("Log error Old route control not found"));
        // All four lines count as errors, so none is imported.
        assertTrue(log, log.contains("Imported lines ok 0") && log.contains("Imported lines error 4"));
        assertTrue("a test run leaves the file", file.exists());

        // false makes this a real run, which renames the file.
        mgr.importRouteStopChangesFromExternalRouteOptimization(null, false);
        // This call only removes the log files written by the real run; their text is not checked.
        log();
        assertFalse(file.exists());
        // The renamed file carries an eight-digit date and a six-digit time before .OLD.
        assertEquals(1, dir.listFiles((d, name) -> name.matches("changes_\\d{8}_\\d{6}\\.OLD")).length);
    }

    /** The text of the import's log files, which are removed. */
    private static String log() throws Exception {
        // The import writes its logs to the processes subfolder of the log folder.
        File folder = new File(ABSFolders.getInstance().getLogFolder(), "processes");
        List<Path> files;
        try (Stream<Path> all = Files.list(folder.toPath())) {
            files = all.filter(p -> p.getFileName().toString().startsWith("ImportRouteStopChanges_")).collect(Collectors.toList());
        }
        StringBuilder text = new StringBuilder();
        for (Path p : files) {
            text.append(new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
            // Each log is deleted after reading, so the next call reads only the logs of the next
            // run.
            Files.delete(p);
        }
        return text.toString();
    }
}
