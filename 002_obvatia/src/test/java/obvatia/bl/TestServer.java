package obvatia.bl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.concurrent.Callable;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.AbsTransactional;
import obvatia.dal.plant.IPDBusinessUnit;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Starts the application server once per test JVM, the way Main does (ServerMgr with an
 * installation folder), on the H2 database of absserver.properties and a free RMI port.
 */
public final class TestServer {

    /**
     * Zero means the server has not started yet. The port is set only after mainFunction returns,
     * so a failed start leaves it at zero and the next call tries again in a new temporary folder.
     */
    private static int port;

    private TestServer() {
    }

    /** Runs a call in a transaction of its own, committed at the end, as @AbsTransactional callers do. */
    @AbsTransactional(doCommit = true)
    public static class InTransaction {
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    /** Starts the server unless it runs already; answers its RMI port. */
    public static synchronized int start() throws Exception {
        // Synchronized, so concurrent callers in one JVM start the server at most once and all get
        // the same port.
        if (port == 0) {
            File home = Files.createTempDirectory("obvatia-server").toFile();
            File config = new File(home, "config");
            config.mkdirs();
            Properties props = new Properties();
            try (InputStream in = TestServer.class.getResourceAsStream("/absserver.properties")) {
                props.load(in);
            }
            // Port 0 lets the operating system pick a free port. The socket is closed again before
            // the server starts, so the server can bind that port itself as NSPort.
            try (ServerSocket socket = new ServerSocket(0)) {
                props.setProperty("NSPort", String.valueOf(socket.getLocalPort()));
            }
            // The properties go into config below the folder passed as -I, so the server starts on
            // the H2 database they name and on the port chosen above.
            try (OutputStream out = new FileOutputStream(new File(config, "absserver.properties"))) {
                props.store(out, null);
            }
            ServerMgr.standalone = true;
            ServerMgr.setValuesFromArguments(new String[] { "-I", home.getPath() });
            ServerMgr.mainFunction(null);
            // This is the same NSPort value written to the file, so callers reach the server's RMI
            // registry on it.
            port = Integer.parseInt(props.getProperty("NSPort"));
        }
        return port;
    }

    /** A connection of its own to the server's in-memory database. */
    public static Connection connection() throws Exception {
        // Every call opens a new connection to the named in-memory database, which all connections
        // in this JVM share with the server. MODE=Oracle gives Oracle compatibility. NON_KEYWORDS
        // allows columns named VALUE, YEAR, MONTH, DAY and KEY.
        return DriverManager.getConnection("jdbc:h2:mem:obvatia;MODE=Oracle;NON_KEYWORDS=VALUE,YEAR,MONTH,DAY,KEY", "sa", "");
    }

    /** Runs an insert, update or delete with the given parameters on a connection of its own; answers the row count. */
    public static int update(String sql, Object... params) throws Exception {
        try (Connection con = connection()) {
            return update(con, sql, params);
        }
    }

    /** Runs an insert, update or delete with the given parameters on the given connection; answers the row count. */
    public static int update(Connection con, String sql, Object... params) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters count from 1, so params[0] fills the first placeholder.
                stmt.setObject(i + 1, params[i]);
            }
            return stmt.executeUpdate();
        }
    }

    /** The first column of the first row that the query with the given parameters answers, or null without a row. */
    public static Object query(String sql, Object... params) throws Exception {
        try (Connection con = connection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // Null also comes back when the first column itself is SQL NULL, so null alone
                // does not mean there was no row.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** The first column of the first row that the query answers, as a number; -1 without a row. */
    public static long number(Connection con, String sql, Object... params) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // getLong answers 0 for SQL NULL, so an aggregate such as max over no rows gives
                // 0, not -1.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /** The first column of the first row that the query answers, as a number; -1 without a row. */
    public static long number(String sql, Object... params) throws Exception {
        try (Connection con = connection()) {
            return number(con, sql, params);
        }
    }

    /** The process row of a process id. */
    public static void process(Connection con, long id, String description) throws Exception {
        // The merge is keyed on PROCESS_ID, so a second call updates the row instead of failing.
        // The log file name is "P5C" plus the id, e.g. 42 becomes P5C42.
        update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                + "values (?, ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", id, description, "P5C" + id);
    }

    /** A test plant that logs its processes to the database. */
    public static void plant(Connection con, long id, String code) throws Exception {
        // The insert only runs when no plant has this id, so an existing plant keeps its code and
        // name. The id is passed twice because it fills two placeholders.
        update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "select ?, ?, 'P5C process plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", id, code, id);
        setting(con, id, "LOGDESTINATION", "0", "I");
    }

    /** A system setting of a plant; the caller rebuilds the settings list. */
    public static void setting(Connection con, long plant, String name, String value, String type) throws Exception {
        // The merge is keyed on NAME and PLANT_ID, so the value is overwritten. The server's
        // settings list is not rebuilt here.
        update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, ?, '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, plant, value, type);
    }

    /** Stores a plant process of the plant and runs its scheduler task once, at once. */
    public static void runOnce(Connection con, long id, long plant, long process) throws Exception {
        // Start and scheduled time lie a day ahead (now + 86,400,000 ms). The task is run directly
        // below rather than waiting for its schedule.
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
        // The server's own record is found by the RMI port from start(). The result is -1 if no
        // record has that port.
        long serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", start());
        update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, ?, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, plant, process, tomorrow, tomorrow, serverId);
        PlantProcess plantProcess = null;
        // The process only appears if the server's process list already holds the row merged
        // above. If no id matches, null goes to TaskScheduledProcess.
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            // This runs in finally, so the plant process is switched off even when the task
            // throws.
            update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
    }

    /** The lines of the process logs of the plant process, one a line. */
    public static String logLines(Connection con, long plantProcessId) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (PreparedStatement stmt = con.prepareStatement("select l.MESSAGE from ABSLOGPROCESSJOBLINE l "
                + "join ABSLOGPROCESSJOBPART p on p.ABSLOGPROCESSJOBPART_ID = l.ABSLOGPROCESSJOBPART_ID "
                + "join ABSLOGPROCESSJOB j on j.ABSLOGPROCESSJOB_ID = p.ABSLOGPROCESSJOB_ID where j.PLANTPROCESS_ID = ? order by l.ABSLOGPROCESSJOBLINE_ID")) {
            stmt.setLong(1, plantProcessId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // A null MESSAGE is appended as the text "null".
                    sb.append(rs.getString(1)).append('\n');
                }
            }
        }
        return sb.toString();
    }

    /** Runs the call in a transaction of its own, committed at the end, through the InTransaction bean of the server context. */
    public static <R> R inTransaction(Callable<R> call) throws Exception {
        // The cast requires the server context to be a GenericApplicationContext.
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        // The bean is registered by class name on first use and reused afterwards.
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        // The bean taken from the context is called, not a new instance, so the call passes
        // through what the container puts around @AbsTransactional beans.
        return ((InTransaction) context.getBean(InTransaction.class.getName())).run(call);
    }

    /**
     * Gives the server session business unit 1 when it has none, as a logged-in user has one;
     * answers whether it did, so that the test can take it away again.
     */
    public static boolean serverSessionBusinessUnit() throws Exception {
        Session session = AppServer.getInstance().getServerSession();
        // An existing business unit is left as it is, and false tells the caller there is nothing
        // to undo.
        if (session.getCurrentBusinessUnit() != null) {
            return false;
        }
        BusinessUnit bu = new BusinessUnit(1L);
        // loadInfo needs a transaction, so it runs through inTransaction.
        inTransaction(() -> {
            Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
            return null;
        });
        session.setBusinessUnit(bu);
        return true;
    }
}
