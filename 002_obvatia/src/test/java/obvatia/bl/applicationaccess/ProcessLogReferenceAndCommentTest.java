/*
 * Exercises writeReferenceAndCommentToDB of ApplicationAccessService against the database. Setup
 * seeds one log job per test and opens a nested server session, and the teardown ends it, so every
 * service call runs inside that session. Each test calls the service within
 * TestServer.inTransaction and then reads the job back: the number of parts it has, and the
 * messages of its lines joined in line-id order.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3 a process job's reference and comment written to its log: one new part holds the reference
 * line and the comment, one line per piece between line breaks; no reference, nothing written.
 * Ids 9890001...
 */
public class ProcessLogReferenceAndCommentTest {

    /**
     * Fetched only after the nested session has started, and shared by all three tests.
     */
    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // One job per test, ids 9890001 to 9890003. The merge is keyed on the job id, so starting
        // again on the same database overwrites the rows instead of failing on the key.
        for (long id = 9890001L; id <= 9890003L; id++) {
            TestServer.update("merge into ABSLOGPROCESSJOB (ABSLOGPROCESSJOB_ID, PLANT_ID, STARTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (ABSLOGPROCESSJOB_ID) values (?, 1, ?, 1, ?)", id, now, now);
        }
        // Opened on the server session before the bean is fetched, and closed again in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static String lines(long jobID) throws Exception {
        // Joins the MESSAGE of every line in every part of the job with '|', in ascending line id.
        // For example, a reference line followed by two comment lines gives "REF|a|b".
        Object text = TestServer.query("select listagg(l.MESSAGE, '|') within group (order by l.ABSLOGPROCESSJOBLINE_ID) "
                + "from ABSLOGPROCESSJOBLINE l, ABSLOGPROCESSJOBPART p where l.ABSLOGPROCESSJOBPART_ID = p.ABSLOGPROCESSJOBPART_ID "
                + "and p.ABSLOGPROCESSJOB_ID = ?", jobID);
        // listagg over no rows yields null, so a job without lines reads as an empty string.
        return text == null ? "" : text.toString();
    }

    @Test
    public void multiLineCommentIsWrittenLineByLineAfterTheReference() throws Exception {
        TestServer.inTransaction(() -> {
            // The comment splits at each line break. "first\nsecond\nthird" gives three lines
            // after the reference line, all in the single part counted below.
            service.writeReferenceAndCommentToDB(new AbsLogProcessJob(9890001L), "REF-PLT-1", "first\nsecond\nthird");
            return null;
        });
        assertEquals(1L, ((Number) TestServer.query("select count(*) from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID = ?", 9890001L)).longValue());
        assertEquals("REF-PLT-1|first|second|third", lines(9890001L));
    }

    @Test
    public void singleLineCommentIsOneLine() throws Exception {
        TestServer.inTransaction(() -> {
            // A comment with no line break stays one line, so the job has exactly two messages.
            service.writeReferenceAndCommentToDB(new AbsLogProcessJob(9890002L), "REF-PLT-2", "only comment");
            return null;
        });
        assertEquals("REF-PLT-2|only comment", lines(9890002L));
    }

    @Test
    public void nothingIsWrittenWithoutReference() throws Exception {
        TestServer.inTransaction(() -> {
            // With a null reference the comment is not written either, so no part is created.
            service.writeReferenceAndCommentToDB(new AbsLogProcessJob(9890003L), null, "ignored");
            return null;
        });
        assertEquals(0L, ((Number) TestServer.query("select count(*) from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID = ?", 9890003L)).longValue());
    }
}
