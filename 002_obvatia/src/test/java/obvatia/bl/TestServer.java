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
import java.util.Properties;
import java.util.concurrent.Callable;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.plant.IPDBusinessUnit;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Starts the application server once per test JVM, the way Main does (ServerMgr with an
 * installation folder), on the H2 database of absserver.properties and a free RMI port.
 */
public final class TestServer {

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
        if (port == 0) {
            File home = Files.createTempDirectory("obvatia-server").toFile();
            File config = new File(home, "config");
            config.mkdirs();
            Properties props = new Properties();
            try (InputStream in = TestServer.class.getResourceAsStream("/absserver.properties")) {
                props.load(in);
            }
            try (ServerSocket socket = new ServerSocket(0)) {
                props.setProperty("NSPort", String.valueOf(socket.getLocalPort()));
            }
            try (OutputStream out = new FileOutputStream(new File(config, "absserver.properties"))) {
                props.store(out, null);
            }
            ServerMgr.standalone = true;
            ServerMgr.setValuesFromArguments(new String[] { "-I", home.getPath() });
            ServerMgr.mainFunction(null);
            port = Integer.parseInt(props.getProperty("NSPort"));
        }
        return port;
    }

    /** A connection of its own to the server's in-memory database. */
    public static Connection connection() throws Exception {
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
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** Runs the call in a transaction of its own, committed at the end, through the InTransaction bean of the server context. */
    public static <R> R inTransaction(Callable<R> call) throws Exception {
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        return ((InTransaction) context.getBean(InTransaction.class.getName())).run(call);
    }

    /**
     * Gives the server session business unit 1 when it has none, as a logged-in user has one;
     * answers whether it did, so that the test can take it away again.
     */
    public static boolean serverSessionBusinessUnit() throws Exception {
        Session session = AppServer.getInstance().getServerSession();
        if (session.getCurrentBusinessUnit() != null) {
            return false;
        }
        BusinessUnit bu = new BusinessUnit(1L);
        inTransaction(() -> {
            Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
            return null;
        });
        session.setBusinessUnit(bu);
        return true;
    }
}
