package obvatia.bl.customer;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-84: the plant process that exports the collected HTS financial stock transactions
 * (HTSFinancialStockTransactionProcessing.runExportProcess) writes the plant's lines not yet exported to the file
 * of EXPDIRFIBUHTS/EXPFILENAMEFIBUHTS and marks them exported; lines without text are left out. With
 * EXPFILEOPERATIONFIBUHTS create-only (1) it stops when the file is already there. (D-83, the collect, is a
 * database procedure that the slice does not hold, PLANTPROCESSES.HTSCOLLECT of PDPlantProcess.)
 */
public class HTSFinancialStockTransactionExportTest {

    /**
     * PLANT + 1 is a second plant whose line must not be exported by PLANT's run.
     */
    private static final long PLANT = 5300300;

    @Test
    public void exportsThePlantsNewLinesOnceAndStopsOnAnExistingFileWhenCreateOnly() throws Exception {
        TestServer.start();
        File folder = Files.createTempDirectory("p5c-hts").toFile();
        // Same name as the EXPFILENAMEFIBUHTS setting, so the file can be read back directly.
        File file = new File(folder, "hts.txt");
        try (Connection con = TestServer.connection()) {
            process(con, 84, "Export HTS financial stock transactions");
            plant(con, PLANT, "P5C3");
            plant(con, PLANT + 1, "P5C4");
            setting(con, PLANT, "EXPFILENAMEFIBUHTS", "hts.txt", "S");
            setting(con, PLANT, "EXPDIRFIBUHTS", folder.getPath(), "S");
            setting(con, PLANT, "EXPORTCHARSET", "3", "I");
            setting(con, PLANT, "EXPFILEOPERATIONFIBUHTS", "1", "I");
            // Reloads the settings so the process sees the rows just written.
            AppServer.getInstance().buildSystemSettingsList();
            line(con, 5300301, PLANT, "P5C;line one");
            // A line without text is left out of the file and keeps a null EXPORTTIMESTAMP.
            line(con, 5300302, PLANT, null);
            line(con, 5300303, PLANT, "P5C;line two");
            line(con, 5300304, PLANT + 1, "P5C;other plant");

            runOnce(con, 5300310, PLANT, 84);
            // Status 2 after a run that writes the file.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5300310"));
            // Line ends are normalised so the check holds whichever separator the export writes.
            assertEquals("P5C;line one\nP5C;line two\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
            // Two of the four lines get a timestamp: only PLANT's lines that have text.
            assertEquals(2, number(con, "select count(*) from HTSFINANCIALEXPORT where LINE_ID between 5300301 and 5300304 and EXPORTTIMESTAMP is not null"));
            // the line without text and the other plant's line stay unexported
            assertEquals(2, number(con, "select count(*) from HTSFINANCIALEXPORT where LINE_ID in (5300302, 5300304) and EXPORTTIMESTAMP is null"));

            // create-only: the file of the first run is still there
            line(con, 5300305, PLANT, "P5C;line three");
            runOnce(con, 5300311, PLANT, 84);
            // Status 3 when the run stops; the new line stays unexported and the file keeps its
            // two lines.
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5300311"));
            assertEquals(1, number(con, "select count(*) from HTSFINANCIALEXPORT where LINE_ID = 5300305 and EXPORTTIMESTAMP is null"));
            assertEquals(2, Files.readAllLines(file.toPath()).size());
        }
    }

    private static void line(Connection con, long id, long plant, String text) throws Exception {
        update(con, "insert into HTSFINANCIALEXPORT (LINE_ID, PLANT_ID, EXPORTLINE) values (?, ?, ?)", id, plant, text);
    }
}
