/*
 * Records diagnostics of the running server into a file in the log folder for a limited time.
 * start, on the one shared instance, stops any earlier run and stores the options. It then writes
 * a header line and an optional export of the system settings, and starts a daemon thread that
 * calls snapshot every ten seconds until the end time, stop or an interrupt. Each snapshot appends
 * heap use, thread dumps or open transactions as asked. The volatile running flag is shared by
 * that thread and the getters, which report scans logging and transaction debug parameters only
 * while a run is on. write is synchronized, so lines from both threads are appended one at a time.
 */
package obvatia.diagnostics;

import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.bl.session.AppServer;
import obvatia.dal.TransactionHelper;
import obvatia.bl.Main;
import obvatia.util.ABSFolders;
import obvatia.util.AbsThreadFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Diagnostics of the running server, started from the administration client for a limited time:
 * thread dumps, heap use and open transactions written every interval to a diagnostics file in
 * the log folder, optionally an export of the system settings at the start.
 */
public class ServerDiagnostics {

    private static final Logger log = Logger.getLogger(ServerDiagnostics.class);

    /**
     * The pause between snapshots, which is also the shortest run.
     */
    private static final long INTERVAL_MILLIS = 10000L;

    /**
     * A lazily created single instance; getInstance is synchronized so two first callers cannot
     * build two.
     */
    private static ServerDiagnostics instance;

    private Thread monitor;
    /**
     * Volatile because the monitor thread and callers of the getters read it without holding the
     * lock.
     */
    private volatile boolean running;
    private String id;
    private String user;
    /**
     * The wall-clock end of the run; the monitor loop stops once it has passed.
     */
    private long endTimeMillis;
    private boolean threadStart;
    private boolean serverHeapStart;
    private boolean transactionLogStart;
    private boolean scansLoggingStart;
    private TransactionDebugParameters transactionDebugParameters;
    /**
     * The target of write. It is null until the first start and is kept after stop, so a later
     * stop can still log to it.
     */
    private File file;

    private ServerDiagnostics() {
    }

    public static synchronized ServerDiagnostics getInstance() {
        if (instance == null) {
            instance = new ServerDiagnostics();
        }
        return instance;
    }

    /**
     * Starts the monitorings asked for, for duration milliseconds. A running diagnostic is
     * stopped first.
     */
    public synchronized void start(String id, String user, long duration, boolean threadStart, boolean serverHeapStart,
            boolean transactionLogStart, boolean scansLoggingStart, boolean exportSystemSettings,
            TransactionDebugParameters tdp) {
        // stop must come first so the earlier monitor thread is interrupted before the fields it
        // reads are replaced.
        stop();
        this.id = id;
        this.user = user;
        // Example: a duration of 3000 ms is raised to 10000, so at least one full interval runs.
        // The header below still shows the requested duration.
        this.endTimeMillis = System.currentTimeMillis() + Math.max(duration, INTERVAL_MILLIS);
        this.threadStart = threadStart;
        this.serverHeapStart = serverHeapStart;
        this.transactionLogStart = transactionLogStart;
        this.scansLoggingStart = scansLoggingStart;
        this.transactionDebugParameters = tdp;
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The file name carries the diagnostic ID and the start time, so each run writes its own
        // file.
        this.file = new File(ABSFolders.getInstance().getLogFolder() + "Diagnostics_" + id + "_" + stamp + ".log");
        write("Diagnostics " + id + " started by " + user + " for " + duration + " ms; threads=" + threadStart + ", heap="
                + serverHeapStart + ", transactions=" + transactionLogStart + ", scans=" + scansLoggingStart
                + (tdp != null ? ", transaction debug: " + tdp : ""));
        if (exportSystemSettings) {
            try {
                // Every line returned by the export is appended to the diagnostics file. A failure
                // is written there instead of aborting the start.
                for (String line : AppServer.getInstance().exportSystemSettings(file.getParent() + File.separator
                        + "SystemSettings_" + id + "_" + stamp + ".txt")) {
                    write(line);
                }
            } catch (Exception e) {
                write("Export of the system settings failed: " + e);
            }
        }
        // running is set before the thread starts so the loop condition holds on its first check.
        running = true;
        monitor = AbsThreadFactory.getInstance().newThread(this::monitor, "ServerDiagnostics-" + id);
        // A daemon thread does not keep the JVM alive at shutdown.
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * Stops the running diagnostic, if any.
     */
    public synchronized void stop() {
        running = false;
        if (monitor != null) {
            // The interrupt wakes the monitor from its sleep. monitor is cleared so a second stop
            // writes no second stopped line. After a run ends by itself the field is still set, so
            // the next stop writes that line.
            monitor.interrupt();
            monitor = null;
            write("Diagnostics " + id + " stopped");
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isScansLoggingStarted() {
        return running && scansLoggingStart;
    }

    public TransactionDebugParameters getTransactionDebugParameters() {
        return running ? transactionDebugParameters : null;
    }

    private void monitor() {
        try {
            // The snapshot is taken before the sleep, so the first one is written at once. The
            // loop ends when running is cleared, the end time passes, or the sleep is interrupted.
            while (running && System.currentTimeMillis() < endTimeMillis) {
                snapshot();
                Thread.sleep(INTERVAL_MILLIS);
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        } finally {
            // Clears running however the loop ends, so the getters report the run as over.
            running = false;
        }
    }

    private void snapshot() {
        StringBuilder sb = new StringBuilder("---- ").append(new Date()).append('\n');
        if (serverHeapStart) {
            MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
            sb.append("Heap: ").append(memory.getHeapMemoryUsage()).append('\n');
            sb.append("Non heap: ").append(memory.getNonHeapMemoryUsage()).append('\n');
        }
        if (threadStart) {
            // dumpAllThreads(false, false) leaves out locked monitors and synchronizers.
            // ThreadInfo.toString prints at most eight stack frames per thread.
            for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                sb.append(info.toString());
            }
        }
        if (transactionLogStart) {
            try {
                // A failure to reach the transaction manager is written into the snapshot rather
                // than ending the monitor thread.
                sb.append("Open transactions: ").append(Main.getBean(TransactionHelper.class).getTransMgrInstance().getOpenTransactions())
                        .append('\n');
            } catch (Exception e) {
                sb.append("Open transactions not available: ").append(e).append('\n');
            }
        }
        // One write per snapshot keeps each block together in the file.
        write(sb.toString());
    }

    private synchronized void write(String text) {
        if (file == null) {
            return;
        }
        // The file is opened in append mode and closed on each call, so lines from all runs
        // accumulate. An IOException is only logged as a warning.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(text);
        } catch (IOException e) {
            log.warn("Cannot write diagnostics to " + file + ": " + e.getMessage());
        }
    }
}
