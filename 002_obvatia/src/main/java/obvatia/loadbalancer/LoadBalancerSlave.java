/*
 * Runs a slave's load balancer: startService launches a daemon thread that sleeps
 * MONITOR_INTERVAL_MILLIS and then calls monitorRound, which checks the master here and is
 * replaced in the master subclass. Plant processes run on threads of their own, tracked in
 * runningExecutions, which every heart beat built by fillHeartBeat reports. A refresh request set
 * by informMasterForRefresh travels in the next reply to the master and is then cleared.
 * initialize must run before the IDs are used; until then both are -1.
 */
package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.IAppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.TaskScheduledProcessExecution;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.AbsThreadFactory;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Load balancer of a slave server of a cluster: executes the plant processes the master hands
 * to it, answers the master's heart beats, and takes over as master when the master stops
 * refreshing its record.
 */
@Service
@Scope("prototype")
public class LoadBalancerSlave implements ILoadBalancerSlave {

    /**
     * The master subclass shares this logger, and each message is prefixed with the server ID.
     */
    private static final Logger logger = Logger.getLogger("LoadBalancer");

    /** pause between two checks of the master */
    protected static final long MONITOR_INTERVAL_MILLIS = 30000L;

    /** a master whose record is older than this is taken for dead */
    protected static final long MASTER_TIMEOUT_MILLIS = 120000L;

    /** a plant process executing on this server */
    private static class RunningExecution {
        /**
         * Pairs the process as handed in with the execution object that killProcess uses to stop
         * it.
         */
        private final IPlantProcess plantProcess;
        private final TaskScheduledProcessExecution execution;

        RunningExecution(IPlantProcess plantProcess, TaskScheduledProcessExecution execution) {
            this.plantProcess = plantProcess;
            this.execution = execution;
        }
    }

    /**
     * Keyed by plant process ID. Process threads remove entries while heart beats iterate over the
     * values, so the map is concurrent.
     */
    private final Map<Long, RunningExecution> runningExecutions = new ConcurrentHashMap<Long, RunningExecution>();
    /**
     * Both IDs stay at -1 until initialize is called.
     */
    private long appServerClusterId = -1L;
    private long actualApplicationServerId = -1L;
    /**
     * Volatile, because the monitor thread reads it without taking the lock.
     */
    private volatile boolean running = false;
    /**
     * Set by informMasterForRefresh and cleared in getSlaveHeartBeat after a reply that carries
     * it.
     */
    private volatile boolean refreshRequested = false;
    private volatile IHeartBeat masterHeartBeat;
    private volatile Timestamp lastSlaveAccessedTime;
    /**
     * Read and written only inside the synchronized startService and stopService.
     */
    private Thread monitorThread;

    protected LoadBalancerMgr mgr() {
        // The manager is looked up from Main on every call rather than kept in a field.
        return Main.getBean(LoadBalancerMgr.class);
    }

    public void initialize(long clusterId) {
        this.appServerClusterId = clusterId;
        this.actualApplicationServerId = AppServer.getInstance().getRegisteredDBObject().getID();
    }

    public long getAppServerClusterId() {
        return appServerClusterId;
    }

    public long getActualApplicationServerId() {
        return actualApplicationServerId;
    }

    protected boolean isRunning() {
        return running;
    }

    // ------------------------------------------------------------ logging

    public void log(Exception ex) {
        log(ex, "");
    }

    public void log(Exception ex, String info) {
        logger.error("[" + actualApplicationServerId + "] " + info, ex);
        // The error goes to the log and to ExceptionHandlerServer.
        ExceptionHandlerServer.handleWithLogOnly(ex, info);
    }

    public void log(String message) {
        logger.info("[" + actualApplicationServerId + "] " + message);
    }

    public void debug(String message) {
        if (logger.isDebugEnabled()) {
            logger.debug("[" + actualApplicationServerId + "] " + message);
        }
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    // ------------------------------------------------------------ service

    public synchronized void startService() {
        // A second start while running does nothing, so at most one monitor thread exists per
        // instance.
        if (running) {
            return;
        }
        running = true;
        // The thread name takes the runtime class, so a master's thread is named
        // LoadBalancer-LoadBalancerMaster.
        monitorThread = AbsThreadFactory.getInstance().newThread(this::monitorLoop, "LoadBalancer-" + getClass().getSimpleName());
        monitorThread.setDaemon(true);
        monitorThread.start();
        log(getClass().getSimpleName() + " started in cluster " + appServerClusterId);
    }

    public synchronized void stopService() {
        if (!running) {
            return;
        }
        running = false;
        // A thread is never interrupted by itself. When stop is called on the monitor thread, the
        // loop ends at its next check of running.
        if (monitorThread != null && monitorThread != Thread.currentThread()) {
            monitorThread.interrupt();
        }
        monitorThread = null;
        log(getClass().getSimpleName() + " stopped in cluster " + appServerClusterId);
    }

    private void monitorLoop() {
        // The loop sleeps first: a service started at time 0 runs its first round about 30 s
        // later. An interrupt ends the loop. The flag is checked again after each sleep, so a stop
        // during the sleep skips that round. A failed round is logged, and the loop goes on.
        while (running) {
            try {
                Thread.sleep(MONITOR_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            if (!running) {
                return;
            }
            try {
                monitorRound();
            } catch (Exception e) {
                log(e, "Load balancer check failed");
            }
        }
    }

    /**
     * One check of the monitor thread; the slave watches its master.
     */
    protected void monitorRound() throws ServerArchipelException {
        monitorMasterForFailOver();
    }

    // ------------------------------------------------------------ master

    public IApplicationServer getMasterInMyCluster() {
        try {
            // A read error gives null, which isMasterAlive counts as dead, so the next step is
            // becomeMaster.
            return mgr().getMasterApplicationServer(appServerClusterId);
        } catch (ServerArchipelException e) {
            log(e, "Cannot read the master of cluster " + appServerClusterId);
            return null;
        }
    }

    public boolean isMasterAlive(IApplicationServer masterToCheck) {
        if (masterToCheck == null) {
            return false;
        }
        // When this server is the master, it counts as alive as long as its own load balancer
        // runs.
        if (masterToCheck.getID() == actualApplicationServerId) {
            return running;
        }
        try {
            Timestamp lastAccess = mgr().getMasterAccessTimestamp(appServerClusterId);
            // Example: a record 100 s old counts as alive, while one 120 s old or older counts as
            // dead. A missing timestamp counts as dead.
            return lastAccess != null && System.currentTimeMillis() - lastAccess.getTime() < MASTER_TIMEOUT_MILLIS;
        } catch (ServerArchipelException e) {
            log(e, "Cannot read the record of the master");
            return false;
        }
    }

    /**
     * Restarts the load balancer of this server as master (on its own thread, as the restart
     * stops this load balancer).
     */
    public void becomeMaster() {
        log("Master of cluster " + appServerClusterId + " is gone; server " + actualApplicationServerId + " tries to become master");
        // The method returns at once. Each round in which the master still looks dead starts
        // another such thread.
        Thread t = AbsThreadFactory.getInstance().newThread(() -> AppServer.getInstance().reStartLoadBalancerService(false),
                "LoadBalancer-BecomeMaster");
        t.start();
    }

    public void monitorMasterForFailOver() {
        IApplicationServer master = getMasterInMyCluster();
        if (!isMasterAlive(master)) {
            becomeMaster();
        }
    }

    public IHeartBeat getMasterHeartBeat() {
        return masterHeartBeat;
    }

    public Timestamp getLastSlaveAccessedTime() {
        return lastSlaveAccessedTime;
    }

    /**
     * The next heart beat asks the master to re-read the plant process list.
     */
    public void informMasterForRefresh(boolean forceUpdate, boolean fastUpdate) {
        refreshRequested = true;
        // Both flags only affect the debug message. The request itself is the field, which stays
        // set until getSlaveHeartBeat clears it.
        if (fastUpdate) {
            debug("Refresh of the plant process list requested (force=" + forceUpdate + ")");
        }
    }

    // ------------------------------------------------------------ heart beats

    public IHeartBeat fillHeartBeat(IApplicationServer appServer) {
        // The heart beat and every process status share one timestamp. The ID falls back to this
        // server's own when none is given.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        ArrayList<PlantProcessStatus> statuses = new ArrayList<PlantProcessStatus>();
        for (RunningExecution running : runningExecutions.values()) {
            statuses.add(new PlantProcessStatus(running.plantProcess, now));
        }
        return new HeartBeat(appServer != null ? appServer.getID() : actualApplicationServerId, now,
                new HeartBeatStatus(statuses, refreshRequested));
    }

    public IHeartBeat getSlaveHeartBeat(IHeartBeat masterHeartbeat) {
        // The master's beat and the time of access are stored for getMasterHeartBeat and
        // getLastSlaveAccessedTime.
        this.masterHeartBeat = masterHeartbeat;
        this.lastSlaveAccessedTime = new Timestamp(System.currentTimeMillis());
        IHeartBeat heartBeat = fillHeartBeat(AppServer.getInstance().getRegisteredDBObject());
        // The flag is cleared only after the reply is built, so the reply still carries the
        // pending request.
        refreshRequested = false;
        return heartBeat;
    }

    // ------------------------------------------------------------ process execution

    /**
     * Executes the plant process on this server, on a thread of its own, in a session of the
     * server user bound to the plant of the process.
     */
    public IHeartBeat startProcess(Timestamp date, final IPlantProcess plantProcess, boolean isDemon) throws ServerArchipelException {
        // The process is loaded before anything is registered; if loading throws, nothing is
        // registered or started.
        final PlantProcess process = mgr().loadPlantProcess(plantProcess.getID());
        final TaskScheduledProcessExecution execution = new TaskScheduledProcessExecution();
        final long id = plantProcess.getID();
        // The process is registered before its thread starts, so heart beats and failover updates
        // see it at once.
        runningExecutions.put(id, new RunningExecution(plantProcess, execution));
        AppServer.getInstance().addProcessForUpdateFailover(plantProcess);
        Thread thread = AbsThreadFactory.getInstance().newThread(() -> {
            // The session belongs to the plant of the process, and the finally block always ends
            // it.
            Session session = AppServer.getInstance().createDummySession(process.getPlant());
            AppServer.startNestedSession(session);
            try {
                execution.runProcess(process, true, null, null);
            } catch (Exception e) {
                log(e, "Plant process " + id + " failed");
            } finally {
                AppServer.endNestedSession();
                // Cleanup runs on success and on failure. If killProcess already removed the
                // entry, this remove does nothing.
                runningExecutions.remove(id);
                AppServer.getInstance().removeProcessForUpdateFailover(plantProcess);
            }
        }, "LoadBalancer-Process-" + id);
        // isDemon decides whether this thread keeps the JVM alive.
        thread.setDaemon(isDemon);
        thread.start();
        debug("Process " + id + " started at " + date);
        // The returned heart beat already lists the new process.
        return fillHeartBeat(AppServer.getInstance().getRegisteredDBObject());
    }

    public IHeartBeat killProcess(long plantProcessExecutionId) {
        // Removing before killing means an unknown or already finished ID just returns the current
        // heart beat.
        RunningExecution running = runningExecutions.remove(plantProcessExecutionId);
        if (running != null) {
            running.execution.killExecution();
            log("Process " + plantProcessExecutionId + " killed");
        }
        return fillHeartBeat(AppServer.getInstance().getRegisteredDBObject());
    }

    public void killAllRunningProcesses() {
        // The keys are copied first, so killProcess can remove entries while the loop runs.
        for (Long id : new ArrayList<Long>(runningExecutions.keySet())) {
            killProcess(id);
        }
    }

    /**
     * Forgets the local execution of the process (its monitoring moved elsewhere).
     */
    public void removeProcessForMonitoring(FailOverProcess failOverProcess) {
        runningExecutions.remove(failOverProcess.getID());
    }

    // ------------------------------------------------------------ other servers

    /**
     * The application server interface of another server of the cluster, called through its
     * remote bridge without a user session; null when it cannot be reached.
     */
    public IAppServer getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(IApplicationServer applicationServer) {
        try {
            // Any failure while looking up the bridge gives null. Calls made later through the
            // proxy can still throw, which the master catches as RuntimeException.
            final IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false,
                    applicationServer.getServerName(), applicationServer.getServerPort());
            // Every IAppServer method call on the proxy is passed as one invocation to the remote
            // bridge.
            return (IAppServer) Proxy.newProxyInstance(IAppServer.class.getClassLoader(), new Class[] { IAppServer.class },
                    new RemoteBridgeProxy(IAppServer.class, invocation -> bridge.invoke(invocation)));
        } catch (Exception e) {
            debug("Server " + applicationServer.getServerName() + ":" + applicationServer.getServerPort() + " not reachable: " + e);
            return null;
        }
    }

    protected ApplicationServer registeredServer() {
        // This returns the database record of the server this code runs on, which the master uses
        // as itself when it pings and dispatches.
        return AppServer.getInstance().getRegisteredDBObject();
    }
}
