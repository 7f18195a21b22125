/*
 * Runs the master side of a cluster on top of the slave's monitor thread, which calls the
 * overridden monitorRound every MONITOR_INTERVAL_MILLIS. Each round refreshes the master record,
 * reads and checks the cluster members, and stores them as the list that dispatch picks from.
 * startProcess takes the next server in turn from that list, starts the process there or on this
 * server, and records it in runningProcesses. A second thread, MonitorSlaveForProcessExecution, is
 * given this object. startService and stopService set things up and tear them down in opposite
 * order.
 */
package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.IAppServer;
import obvatia.dto.loadbalancer.ProcessUpdateForFailoverMasterDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.AbsThreadFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Load balancer of the master server of a cluster: keeps its master record fresh, pings the
 * other servers of the cluster, hands the scheduled plant processes to the servers in turn and
 * restarts the processes whose server stopped showing signs of life.
 */
@Service
@Scope("prototype")
public class LoadBalancerMaster extends LoadBalancerSlave implements IMasterAppServer {

    /**
     * Each watched process maps to the time it was handed out and a flag, which is false when the
     * one-argument addProcessForMonitoring adds it. It is a concurrent map because
     * getRunningProcesses hands it out while startProcess and removeProcessForMonitoring change
     * it.
     */
    private final ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject> runningProcesses =
            new ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject>();
    /**
     * Keeps the latest heart beat per application server ID. A null beat removes the entry, so
     * getLatestHeartBeat gives null for a server with no stored beat.
     */
    private final ConcurrentHashMap<Long, IHeartBeat> heartBeats = new ConcurrentHashMap<Long, IHeartBeat>();
    /**
     * Replaced as a whole, never changed in place, so getNextAvailableExecutor can take it into a
     * local variable and work on a fixed snapshot.
     */
    private volatile ArrayList<AppServerClusterContent> availableServers = new ArrayList<AppServerClusterContent>();
    /**
     * The round-robin cursor is read and written only in the synchronized
     * getNextAvailableExecutor. It is advanced before use: with three servers and the cursor at 0,
     * successive picks try index 1, then 2, then 0.
     */
    private int nextExecutorIndex = 0;
    /**
     * This gate is checked at the start of every monitorRound. While it is false, rounds return at
     * once, but the monitor thread keeps running.
     */
    private volatile boolean updatingFailoverTable = false;
    private MonitorSlaveForProcessExecution monitorSlave;
    private Thread monitorSlaveThread;

    /**
     * The master record is created before super.startService starts the monitor thread whose
     * rounds update it. Each failure here is only logged, and the start goes on.
     */
    @Override
    public synchronized void startService() {
        try {
            mgr().createFailOverMasterRecord(getAppServerClusterId(), getActualApplicationServerId());
        } catch (ServerArchipelException e) {
            log(e, "Cannot create the master record");
        }
        super.startService();
        // The monitor thread sleeps a full interval before its first round, so this flag is set
        // before any round can read it.
        startUpdatingFailoverTable();
        try {
            // Running processes of the cluster are loaded into this master before its monitoring
            // thread starts. If loading fails, monitoring still starts with only what was added so
            // far.
            mgr().initializeMonitorSlaveForProcessExecution(this);
        } catch (ServerArchipelException e) {
            log(e, "Cannot read the running processes of the cluster");
        }
        startMonitorSlaveForProcessExecution();
    }

    /**
     * Teardown runs in reverse: the monitoring thread is flagged to stop, rounds are gated off,
     * the monitor thread is stopped, and only then is the master record deleted.
     */
    @Override
    public synchronized void stopService() {
        stopMonitorSlaveForProcessExecution();
        stopUpdatingFailoverTable();
        super.stopService();
        try {
            mgr().deleteFailOverMasterRecord(getActualApplicationServerId());
        } catch (ServerArchipelException e) {
            log(e, "Cannot delete the master record");
        }
    }

    // ------------------------------------------------------------ cluster check

    public void startUpdatingFailoverTable() {
        updatingFailoverTable = true;
    }

    public void stopUpdatingFailoverTable() {
        updatingFailoverTable = false;
    }

    /**
     * One round of the master: refresh its record, ping the members of the cluster and re-read
     * the plant process list when a member asked for it.
     */
    @Override
    protected void monitorRound() throws ServerArchipelException {
        if (!updatingFailoverTable) {
            return;
        }
        // The record is refreshed first in each round. If this call throws, the rest of the round
        // is skipped, and monitorLoop logs the error and tries again next interval.
        mgr().updateFailOverMasterRecord(getAppServerClusterId(), getActualApplicationServerId());
        ArrayList<AppServerClusterContent> members = mgr().refreshApplicationServersInCluster(getAppServerClusterId(), this);
        // A null member list ends the round without touching availableServers, so dispatch keeps
        // using the previous list.
        if (members == null) {
            return;
        }
        ApplicationServer self = registeredServer();
        // The result reports whether any member asked for the plant process list to be re-read.
        ProcessUpdateForFailoverMasterDTO result = mgr().checkClusterMembers(members, self, fillHeartBeat(self), this);
        // The full member list is stored; getNextAvailableExecutor filters it by status each time
        // it picks.
        updateListOfAvailableServersInCluster(members);
        if (result.isRefreshPlantProcessList()) {
            maintainPlantProcessList();
        }
    }

    public void maintainPlantProcessList() {
        AppServer.getInstance().updateServerScheduledProcessesList();
    }

    public synchronized void updateListOfAvailableServersInCluster(ArrayList<AppServerClusterContent> content) {
        // The caller's list is copied shallowly, so later adds or removes on it do not reach
        // dispatch.
        availableServers = new ArrayList<AppServerClusterContent>(content);
    }

    // ------------------------------------------------------------ heart beats

    public void updateHeartBeat(long executedFrom, IHeartBeat slaveHearBeat) {
        // A null beat clears the server's entry instead of storing null, which a ConcurrentHashMap
        // would reject.
        if (slaveHearBeat == null) {
            heartBeats.remove(executedFrom);
        } else {
            heartBeats.put(executedFrom, slaveHearBeat);
        }
    }

    public IHeartBeat getLatestHeartBeat(long appServerId) {
        return heartBeats.get(appServerId);
    }

    public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat heartbeat, ApplicationServer appServerPinged) {
        // When the pinged server is this one, it answers locally with no remote call.
        // getSlaveHeartBeat also stores the master beat and clears any pending refresh request.
        if (appServerPinged.getID() == getActualApplicationServerId()) {
            return getSlaveHeartBeat(heartbeat);
        }
        IAppServer remote = getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(appServerPinged);
        // An unreachable server and a runtime failure of the call both give null, so the caller
        // sees either as no answer.
        if (remote == null) {
            return null;
        }
        try {
            return remote.retrieveSlaveHeartBeat(heartbeat);
        } catch (RuntimeException e) {
            debug("Heart beat of " + appServerPinged.getID() + " failed: " + e);
            return null;
        }
    }

    // ------------------------------------------------------------ monitoring of processes

    public void startMonitorSlaveForProcessExecution() {
        // Any previous monitor is stopped first, so a second start leaves only one monitor to act
        // on this master.
        stopMonitorSlaveForProcessExecution();
        monitorSlave = new MonitorSlaveForProcessExecution(this);
        monitorSlaveThread = AbsThreadFactory.getInstance().newThread(monitorSlave, "LoadBalancer-MonitorSlaveForProcessExecution");
        monitorSlaveThread.setDaemon(true);
        monitorSlaveThread.start();
    }

    public void stopMonitorSlaveForProcessExecution() {
        if (monitorSlave != null) {
            // Stopping only sets the flag; the thread is neither interrupted nor waited for.
            // Clearing the fields lets the next start create a fresh monitor.
            monitorSlave.setShouldStop(true);
            monitorSlave = null;
            monitorSlaveThread = null;
        }
    }

    public void addProcessForMonitoring(FailOverProcess failOverProcess) {
        // The process is stamped with the current time and flag false. Putting the same key again
        // replaces its entry.
        runningProcesses.put(failOverProcess, new LoadBalancerTimestampObject(new Timestamp(System.currentTimeMillis()), false));
    }

    public void addProcessForMonitoring(FailOverProcess failOverProcess, LoadBalancerTimestampObject status) {
        runningProcesses.put(failOverProcess, status);
    }

    @Override
    public void removeProcessForMonitoring(FailOverProcess failOverProcess) {
        // Both the master's watch entry and the local execution entry kept by the slave code are
        // dropped.
        runningProcesses.remove(failOverProcess);
        super.removeProcessForMonitoring(failOverProcess);
    }

    public ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject> getRunningProcesses() {
        return runningProcesses;
    }

    public void monitorPlantProcessExecution(IApplicationServer executedFromAppServer, IPlantProcess plantProcess)
            throws ServerArchipelException {
        // The watch record has the process ID and only the ID of the server it runs on.
        FailOverProcess fop = new FailOverProcess(plantProcess.getID());
        fop.setApplicationServer(new ApplicationServer(executedFromAppServer.getID()));
        addProcessForMonitoring(fop);
    }

    // ------------------------------------------------------------ dispatch

    /**
     * The next server of the cluster (in turn) that answered the last ping, this server when no
     * other one did.
     */
    public synchronized IAppServerClusterContent getNextAvailableExecutor(int appServerId, long appServerClusterId) {
        // The loop tries each server at most once. Example: statuses [1, 2, 3] with the cursor at
        // 0 try index 1 (status 2, skipped) and then index 2 (status 3, picked). An empty list
        // skips the loop, which also avoids a modulo by zero.
        ArrayList<AppServerClusterContent> servers = availableServers;
        for (int tries = 0; tries < servers.size(); tries++) {
            nextExecutorIndex = (nextExecutorIndex + 1) % servers.size();
            AppServerClusterContent candidate = servers.get(nextExecutorIndex);
            if (candidate.getActualStatus() == 1 || candidate.getActualStatus() == 3) {
                return candidate;
            }
        }
        // If no server has status 1 or 3, the entry whose ID equals appServerId is returned. The
        // result is null if that entry is not in the list.
        for (AppServerClusterContent candidate : servers) {
            if (candidate.getID() == appServerId) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Hands the process to the next available server (this one when it is its turn or no other
     * server answers) and monitors its execution there.
     */
    @Override
    public IHeartBeat startProcess(Timestamp date, IPlantProcess plantProcess, boolean isDemon) throws ServerArchipelException {
        IAppServerClusterContent executor = getNextAvailableExecutor((int) getActualApplicationServerId(), getAppServerClusterId());
        IHeartBeat heartBeat = null;
        // The process runs on this server unless a remote start succeeds.
        IApplicationServer executedOn = registeredServer();
        if (executor != null && executor.getID() != getActualApplicationServerId()) {
            IAppServer remote = getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(executor);
            if (remote != null) {
                try {
                    heartBeat = remote.startProcess(date, plantProcess, isDemon);
                    // executedOn moves to the executor only after the remote call returns. An
                    // unreachable server or a failed call leaves it on this server.
                    executedOn = executor;
                } catch (RuntimeException e) {
                    log(e, "Process " + plantProcess.getID() + " could not be started on " + executor.getServerName());
                }
            }
        }
        // The process runs locally when no executor was found, when it is this server's turn, or
        // when the remote start failed.
        if (executedOn.getID() == getActualApplicationServerId()) {
            heartBeat = super.startProcess(date, plantProcess, isDemon);
        }
        // Monitoring is recorded for wherever the process ended up. If the local start throws,
        // nothing is recorded.
        monitorPlantProcessExecution(executedOn, plantProcess);
        return heartBeat;
    }
}
