package obvatia.bl.loadbalancer;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverMaster;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.IAppServer;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDFailOverMaster;
import obvatia.dal.applicationaccess.IPDFailOverProcess;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPlantProcessHistory;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dto.loadbalancer.ProcessUpdateForFailoverMasterDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.IStoppableThread;
import obvatia.loadbalancer.LoadBalancerTimestampObject;
import obvatia.loadbalancer.MonitorSlaveForProcessExecution;
import obvatia.loadbalancer.PlantProcessStatus;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.springframework.stereotype.Service;

/**
 * Class for Load Balancer Service
 * 
 * Load Balancer Service is a glue to certain methods needed for Load Balancer; all necessary references
 * are passed in as arguments
 *
 */
@Service
public class LoadBalancerService extends GenericService {

    private IPDAppServerCluster pdAppServerCluster;

    private IPDFailOverMaster pdFailOverMaster;

    private IPDFailOverProcess pdFailOverProcess;

    private IPDPlantProcess pdPlantProcess;

    private IPDSysUserProfile pdSysUserProfile;

    private IPDPlantProcessHistory pdPlantProcessHistory;

    /**
     * Refresh Application Servers In CLuster
     * @param appServerCluster
     * @param loadBalancerMaster 
     * @return
     */
    public ArrayList<AppServerClusterContent> refreshApplicationServersInCLuster(AppServerCluster appServerCluster,
            IMasterAppServer loadBalancerMaster) {
        ArrayList<AppServerClusterContent> activeApllicationServers = null;
        try {
            pdAppServerCluster.load(appServerCluster);
            activeApllicationServers = appServerCluster.getAllApplicationServers();
        } catch (NoDataFoundException e) {
            // A null return means either no data or a failure, and the failure is logged. Callers
            // must handle null.
            activeApllicationServers = null;
        } catch (Exception e) {
            loadBalancerMaster.log(e);
            activeApllicationServers = null;
        }
        return activeApllicationServers;
    }

    /**
     * Lock Fail Over Master Record
     * @param appServerClusterId
     * @throws ServerArchipelException
     */
    public void lockFailOverMasterRecord(long appServerClusterId) throws ServerArchipelException {
        pdFailOverMaster.lockAndGetUpdateInfo(appServerClusterId);
    }

    /**
     * Delete Fail Over Master Record
     * @param applicationServerId
     * @throws ServerArchipelException
     */
    public void deleteFailOverMasterRecord(long applicationServerId) throws ServerArchipelException {
        try {
            // Removing a record that does not exist is not an error.
            pdFailOverMaster.remove(applicationServerId, false);
        } catch (NoDataFoundException e) {}
    }

    /**
     * Delete Fail Over Masdter Records
     * @param appServerClusterId
     * @throws ServerArchipelException
     */
    public void deleteFailOverMasterRecords(long appServerClusterId) throws ServerArchipelException {
        pdFailOverMaster.removeAllForAppServerCluster(appServerClusterId);
    }

    /**
     * Create Fail Over MASTER
     * @param appServerClusterId
     * @param applicationServerId
     * @throws ServerArchipelException
     */
    public void createFailOverMasterRecord(long appServerClusterId, long applicationServerId) throws ServerArchipelException {
        FailOverMaster failOverMaster = new FailOverMaster(applicationServerId);
        failOverMaster.setAppServerCluster(new AppServerCluster(appServerClusterId));

        pdFailOverMaster.create(failOverMaster);
    }

    /**
     * Update Fail Over Master Record
     * @param appServerClusterId
     * @param applicationServerId
     * @throws ServerArchipelException
     */
    public void updateFailOverMasterRecord(long appServerClusterId, long applicationServerId) throws ServerArchipelException {
        // -- retrieve FailOverMaster
        FailOverMaster failOverMaster = new FailOverMaster(applicationServerId);
        // Takes the cluster lock before reading and storing, so concurrent updates to this
        // cluster's FailOverMaster are serialized.
        pdFailOverMaster.lockAndGetUpdateInfo(appServerClusterId);
        pdFailOverMaster.loadInfo(failOverMaster);

        failOverMaster.setAppServerCluster(new AppServerCluster(appServerClusterId));

        // -- store FailOverMaster
        pdFailOverMaster.store(failOverMaster);
    }

    /**
     * Update Executed Failover Processes
     * @param currentApplicationServer
     * @param stoppableThread
     * @param executedProcesses
     */
    public void updateExecutedFailoverProcesses(ApplicationServer currentApplicationServer, IStoppableThread stoppableThread,
            ArrayList<IPlantProcess> executedProcesses) {
        Iterator<IPlantProcess> it = executedProcesses.iterator();
        // The stop request is checked before each item. Store failures are ignored, so the
        // remaining processes are still recorded.
        while (!stoppableThread.isShouldStop() && it.hasNext()) {
            IPlantProcess pp = it.next();
            FailOverProcess fop = new FailOverProcess(pp.getID());
            fop.setApplicationServer(currentApplicationServer);
            try {
                pdFailOverProcess.storeInfo(fop);
            } catch (Exception e) {}
        }
    }

    /**
     * Check Server Connectivity And Update Client HeartBeat
     * 
     * @param refreshPlantProcessList
     * @param masterHeartBeat
     * @param it
     * @param appServerClusterContent
     * @param loadBalancerMaster 
     * @return
     */
    public boolean updateSlaveServerStatus(boolean refreshPlantProcessList, IHeartBeat masterHeartBeat,
            Iterator<AppServerClusterContent> it, AppServerClusterContent appServerClusterContent,
            IMasterAppServer loadBalancerMaster) {
        // -- update this client's status and heart beat time
        // -- retrieve client heart beat object for remote server
        IHeartBeat slaveHeartBeat = loadBalancerMaster.retrieveSlaveHeartBeat(masterHeartBeat, appServerClusterContent);
        if (slaveHeartBeat != null) {

            // Logs only on a change of state, so a server that stays connectable (status 1) is not
            // logged on every cycle.
            if (appServerClusterContent.getActualStatus() != 1) {
                ExceptionHandlerServer.addToLog("\n" + new Date() + ": Server " + appServerClusterContent.getServerName() + ":"
                        + appServerClusterContent.getServerPort() + " is connectable!");
            }

            if (slaveHeartBeat.getStatus() != null) {
                appServerClusterContent.setActualStatus(1);
                // OR-ing keeps a refresh already requested by an earlier server in the same pass.
                refreshPlantProcessList = refreshPlantProcessList || slaveHeartBeat.getStatus().isPlantProcessListNeedsRefresh();

                // -- store heart beat for this client
                loadBalancerMaster.updateHeartBeat(appServerClusterContent.getID(), slaveHeartBeat);
            } else {
                // The server answered, but its heart beat has no status. It is marked 5, its
                // stored heart beat is cleared, and it is dropped from the list.
                appServerClusterContent.setActualStatus(5);

                // -- remove heart beat for this client
                loadBalancerMaster.updateHeartBeat(appServerClusterContent.getID(), null);

                // Removes the current element through the caller's iterator. The caller must have
                // just returned appServerClusterContent from it.next(), or remove fails.
                it.remove();
            }
        } else {
            // Same as above for status 2: "NOT connectable" is logged once, when the server first
            // becomes unreachable.
            if (appServerClusterContent.getActualStatus() != 2) {
                ExceptionHandlerServer.addToLog("\n" + new Date() + ": Server " + appServerClusterContent.getServerName() + ":"
                        + appServerClusterContent.getServerPort() + " NOT connectable!");
            }

            appServerClusterContent.setActualStatus(2);

            // -- remove heart beat for this client
            loadBalancerMaster.updateHeartBeat(appServerClusterContent.getID(), null);

            it.remove();
        }

        return refreshPlantProcessList;
    }

    /**
     * Check MASTER Needs Refresh
     * @param actualApplicationServerId
     * @param refreshPlantProcessList
     * @param appServerClusterContent
     * @return
     */
    public boolean checkMasterNeedsRefresh(long actualApplicationServerId, boolean refreshPlantProcessList,
            AppServerClusterContent appServerClusterContent) {
        // actual MASTER needs refresh?
        if ((appServerClusterContent.getID() == actualApplicationServerId)
                && (appServerClusterContent.getActualStatus() == 4)) {
            refreshPlantProcessList = true;// force refresh of PlantProcess list upon submission of heart_beat
        }
        // return refresh plant process list
        return refreshPlantProcessList;
    }

    /**
     * Retrieve LoadBalancer Master DB timestamp
     * 
     * @param appServerClusterId
     * @return
     * @throws ServerArchipelException
     */
    public Timestamp getMasterAccessTimestamp(long appServerClusterId) throws ServerArchipelException {
        Timestamp timestamp = null;
        AppServerCluster appServerCluster = new AppServerCluster(appServerClusterId);
        pdAppServerCluster.loadInfo(appServerCluster);
        if (appServerCluster.getMasterApplicationServer() != null) {
            // A null result means this server is the master and should use its own local clock. A
            // null result also covers no master and no failover master record, so callers cannot
            // tell these cases apart.
            if (appServerCluster.getMasterApplicationServer().getID() == AppServer.getInstance().getRegisteredDBObject().getID()) {
                // this application server is master, we need to relay on it's own local timestamp
                timestamp = null;
            } else {
                FailOverMaster failOverMaster = new FailOverMaster(appServerCluster.getMasterApplicationServer().getID());
                failOverMaster.setAppServerCluster(appServerCluster);
                try {
                    pdFailOverMaster.loadInfo(failOverMaster, false);
                    timestamp = failOverMaster.getTimestamp();
                } catch (NoDataFoundException e) {
                    // no failover master record available
                }
            }
        }

        return timestamp;
    }

    public void setPlantProcessFailed(PlantProcess pp, IMasterAppServer loadBalancerMaster) throws ServerArchipelException {
        try {
            pdPlantProcess.load(pp);

            // Only status 1 becomes 3. Any other status is left unchanged, so calling this again
            // has no further effect.
            if (pp.getStatus() == 1) {
                pp.setStatus(3);

                pdPlantProcess.store(pp);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so one failing process does not stop the
            // callers' loops.
            loadBalancerMaster.log(e);
        }
    }

	/**
	 * Initialize monitorSlaveForProcessExecution
	 * This happens on MASTER each time Role MASTER is acquired:
	 * - every active PlantProcess of this cluster is added for monitoring
	 * 
	 * @param loadBalancerMaster
	 * @throws ServerArchipelException
	 */
    public void initializeMonitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Selects only this cluster's plant processes with status 1. setPlantProcessFailed below
        // moves status 1 to 3.
        sc.addCondition("APPSERVERCLUSTER_ID", 1, Long.valueOf(AppServer.getInstance().getAppServerClusterID()), 9);
        sc.addCondition("status", 1, Integer.valueOf(1), 9);

        @SuppressWarnings("unchecked")
        ArrayList<PlantProcess> processes = pdPlantProcess.getCollection(sc);
        if (processes != null) {
            for (PlantProcess pp : processes) {
                if (pp.getProcessedByAppSrv() != null) {
                    FailOverProcess fop = new FailOverProcess(pp.getID());
                    fop.setProcess(pp.getProcess());

                    // -- if existent FailOverProcess has a different ApplicationServer, ignore older one
                    try {
                        pdFailOverProcess.load(fop);
                        if (fop.getApplicationServer().getID() != pp.getProcessedByAppSrv().getID()) {
                            pdFailOverProcess.remove(pp.getID());
                        }
                    } catch (Exception e) {
                        // try to update POC status in DB / exception handler
                        setPlantProcessFailed(pp, loadBalancerMaster);
                    } finally {
                        // -- always add running process to monitor
                        fop.setApplicationServer(pp.getProcessedByAppSrv());

                        loadBalancerMaster.addProcessForMonitoring(fop);
                    }
                } else {// try to update POC status in DB /exception handler
                    // A status 1 process with no processing server is marked failed and is not
                    // monitored.
                    setPlantProcessFailed(pp, loadBalancerMaster);
                }
            }
        }
    }

	/**
	 * Get Last Access Time From HeartBeat
	 * 
	 * @param plantProcessId
	 * @param applicationServer
	 * @param loadBalancerMaster 
	 * @return
	 */
    private Timestamp getLastAccessTimeFromHeartBeat(long plantProcessId, ApplicationServer applicationServer,
            IMasterAppServer loadBalancerMaster) {
        Timestamp t = null;
        IHeartBeat heartBeat = loadBalancerMaster.getLatestHeartBeat(applicationServer.getID());
        if (heartBeat != null) {
            if (heartBeat.getStatus() != null) {
                if (heartBeat.getStatus().getPlantProcessStatuses() != null) {
                    Iterator<PlantProcessStatus> it = heartBeat.getStatus().getPlantProcessStatuses().iterator();
                    while (it.hasNext()) {
                        PlantProcessStatus pps = it.next();
                        if (pps.getPlantProcess().getID() == plantProcessId) {
                            t = pps.getLastUpdatedTimestamp();
                            break;
                        }
                    }
                }
            }
        }
        return t;
    }

	/**
	 * Monitor Slave For Process Execution
	 * @param loadBalancerMaster 
	 * @param stoppableThread
	 * @throws ServerArchipelException
	 */
	public void monitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster, IStoppableThread stoppableThread)
            throws ServerArchipelException {
        // Iterates the map owned by loadBalancerMaster; within this loop that map is changed only
        // through loadBalancerMaster calls (removeProcessForMonitoring, addProcessForMonitoring,
        // startProcess), never through this iterator.
        Iterator<FailOverProcess> it = loadBalancerMaster.getRunningProcesses().keySet().iterator();

        while (!stoppableThread.isShouldStop() && it.hasNext()) {
            FailOverProcess failOverProcess = it.next();
            // isShouldStop is checked before each DB or remote call, so a stop request ends the
            // loop before the next round trip.
            if (stoppableThread.isShouldStop()) {
                break;
            }

            FailOverProcess dbFailOverProcess = null;
            try {
                dbFailOverProcess = new FailOverProcess(failOverProcess.getID());
                // With no FailOverProcess row, dbFailOverProcess is null and newAccessTime stays
                // null, so the plant process status decides the outcome below.
                pdFailOverProcess.load(dbFailOverProcess, false);
            } catch (NoDataFoundException e) {
                dbFailOverProcess = null;
            }

            if (stoppableThread.isShouldStop()) {
                break;
            }

            Timestamp newAccessTime = null;
            if (dbFailOverProcess != null) {
                // If the DB record names a different server than the monitored entry, that
                // server's heart beat does not apply. The entry is skipped and left unchanged in
                // the map.
                if (dbFailOverProcess.getApplicationServer().getID() != failOverProcess.getApplicationServer().getID()) {
                    loadBalancerMaster.log("WARNING: DB-FailOverProcess appServer: " + dbFailOverProcess.getApplicationServer().getID()
                            + " differs from monitored FOP.appServer: " + failOverProcess.getApplicationServer().getID());

                    continue;
                }

                // use heart-beat object if exists
                newAccessTime = (stoppableThread.isShouldStop() ? null : getLastAccessTimeFromHeartBeat(failOverProcess.getID(),
                        dbFailOverProcess.getApplicationServer(), loadBalancerMaster));

                // if timestamp from tran_plant_process not available in heart-beat then use
                // mon_failover_process
                if (newAccessTime == null) {
                    newAccessTime = dbFailOverProcess.getTimestamp();
                }
            }

            // without a known access time, the process stays monitored only while its plant process status is still active
            if (!stoppableThread.isShouldStop() && newAccessTime == null) {
                PlantProcess plantProcess = new PlantProcess(failOverProcess.getID());
                try {
                    pdPlantProcess.loadInfo(plantProcess);
                } catch (Exception e) {
                    loadBalancerMaster.log(e);
                }
                // If loadInfo failed, plantProcess keeps the status it was built with, and that
                // status is compared here.
                if (plantProcess.getStatus() != 1) {
                    // remove from monitoring
                    loadBalancerMaster.removeProcessForMonitoring(failOverProcess);
                    continue;
                }
            }

            // retrieves last timestamp recorded by Load Balancer for this process
            LoadBalancerTimestampObject lastAccessTimeObject = loadBalancerMaster.getRunningProcesses()
                    .get(failOverProcess);

            // just for safety
            if (lastAccessTimeObject == null) {
                // A missing entry is treated as never accessed and not yet marked. Any known
                // access time is then newer than MIN_TIMESTAMP, so the process is stored again
                // instead of being killed.
                lastAccessTimeObject = new LoadBalancerTimestampObject(MonitorSlaveForProcessExecution.MIN_TIMESTAMP, false); // never
                                                                                                                            // kill
            }

            if (stoppableThread.isShouldStop()) {
                break;
            } else {
                // Each process moves through three states. A newer access time stores it with
                // shouldKill false. Seeing the same or an older time the first time stores it with
                // shouldKill true. Seeing no newer time while shouldKill is already true kills and
                // restarts the process. So a process is killed only after two checks in a row
                // without progress, unless no access time can be found at all.
                if ((newAccessTime != null) && (newAccessTime.after(lastAccessTimeObject.getTimestamp()))) {
                    // -- replace timestamp with a newer one
                    LoadBalancerTimestampObject timestampObject = new LoadBalancerTimestampObject(newAccessTime, false);
                    loadBalancerMaster.addProcessForMonitoring(failOverProcess, timestampObject);
                } else if ((lastAccessTimeObject.isShouldKill()) || (newAccessTime == null)) {
                    // -- kill remotely / locally process thread, then restart the process
                    try {
                        ApplicationServer applicationServer = failOverProcess.getApplicationServer();
                        if (loadBalancerMaster.getActualApplicationServerId() == applicationServer.getID()) {
                            loadBalancerMaster.killProcess(failOverProcess.getID());
                        } else {
                            // --- use anonymous remote names on the distributed / remote LoadBalancer
                            try {
                                IAppServer remoteAppServer = loadBalancerMaster
                                        .getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(applicationServer);
                                if (remoteAppServer != null) {
                                    loadBalancerMaster.debug("killProcess remotely on " + applicationServer.getServerName() + ":"
                                            + applicationServer.getServerPort());
                                    remoteAppServer.killProcess(failOverProcess.getID());
                                } else {
                                    loadBalancerMaster.log("REMOTEAPPLICATIONSERVER = NULL: " + applicationServer.getID());
                                }
                            } catch (Exception e) {
                                loadBalancerMaster.log(e);
                            }
                        }
                    } finally {
                        // do anyway
                        loadBalancerMaster.removeProcessForMonitoring(failOverProcess);

                        loadBalancerMaster.startProcess(new Timestamp(System.currentTimeMillis()), failOverProcess, false);
                    }
                } else if (!lastAccessTimeObject.isShouldKill() && (newAccessTime != null)) {
                    // -- keep timestamp, mark process to be killed on next check without newer access
                    LoadBalancerTimestampObject timestampObject = new LoadBalancerTimestampObject(newAccessTime, true);
                    loadBalancerMaster.addProcessForMonitoring(failOverProcess, timestampObject);
                } // end-else-if
            } // end-else
        } // end--while
    }

    /**
	 * Create PlantProcess History
	 * 
	 * @param plantProcess
	 * @param rescheduleProcess
	 * @param plantProcessHistory
	 * @throws ServerArchipelException
	 */
    public void createPlantProcessHistory(PlantProcess plantProcess, boolean rescheduleProcess, PlantProcessHistory plantProcessHistory)
            throws ServerArchipelException {
        ApplicationServer appServer = AppServer.getInstance().getRegisteredDBObject();

        plantProcessHistory.setHost(appServer.getServerName());
        plantProcessHistory.setPort(appServer.getServerPort());

        plantProcessHistory.setPlantProcess(new PlantProcess(plantProcess.getID()));
        plantProcessHistory.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
        plantProcessHistory.setEndTimestamp(null);
        plantProcessHistory.setStatus(1);

        if (rescheduleProcess) {
            // -- set systemUserId of PROCESSSCHEDULER; if not found, check PROCESS user
            long sysUserId = 0;
            SysUserProfile findSysUser = null;
            try {
                findSysUser = pdSysUserProfile.findSysUser("PROCESSSCHEDULER");
            } catch (InvalidSysUserException e1) {}
            try {
                // PROCESS is used only when PROCESSSCHEDULER is missing or has a negative ID. If
                // neither is usable, the ID stays 0.
                if (findSysUser == null || findSysUser.getID() < 0) {
                    findSysUser = pdSysUserProfile.findSysUser("PROCESS");
                }
            } catch (InvalidSysUserException e) {}
            if (findSysUser != null && findSysUser.getID() >= 0) {
                sysUserId = findSysUser.getID();
            }
            // This changes the caller's plantProcess as well as the history row.
            plantProcess.setSystemUserID(sysUserId);
        }
        // Without rescheduling, the history takes the process's existing system user.
        plantProcessHistory.setSystemUserID(plantProcess.getSystemUserID());

        // create returns the new key. loadDetails then re-reads the row, so the object reflects
        // what was stored.
        plantProcessHistory.setID(pdPlantProcessHistory.create(plantProcessHistory));
        pdPlantProcessHistory.loadDetails(plantProcessHistory);
    }

    /**
     * Check Refresh Plant Process List
     * @param appServerClusterContent
     * @param actualApplicationServer
     * @param actualApplicationServerId
     * @param masterHeartBeat
     * @param it
     * @param masterStillActive
     * @param refreshPlantProcessList
     * @param loadBalancerMaster
     * @return
     * @throws ServerArchipelException
     */
	public ProcessUpdateForFailoverMasterDTO checkRefreshPlantProcessList(
			AppServerClusterContent appServerClusterContent,
			ApplicationServer actualApplicationServer,
			long actualApplicationServerId, IHeartBeat masterHeartBeat,
			Iterator it, boolean masterStillActive,
			boolean refreshPlantProcessList,
			IMasterAppServer loadBalancerMaster) throws ServerArchipelException {
	        // -- actual MASTER needs refresh?
	        refreshPlantProcessList = checkMasterNeedsRefresh(actualApplicationServerId, refreshPlantProcessList,
	                appServerClusterContent);
	
	        // A non-null shutdown time means the server has been shut down. It is then removed
	        // from the list whatever its other state.
	        Timestamp clusterShutdownTime = pdAppServerCluster
	                .getClusterShutDownTimeForServer(appServerClusterContent.getID());
	        if (clusterShutdownTime == null) { // -- if HAS NOT been shut down
	            if (appServerClusterContent.getID() == actualApplicationServerId) {
	                // Set only when the master's own entry is processed. The incoming value passes
	                // through unchanged for every other server.
	                masterStillActive = true;
	
	                // -- update own heart beat if this is MASTER
	                loadBalancerMaster.updateHeartBeat(actualApplicationServer.getID(), masterHeartBeat);
	
	                // -- update actual status with report that MASTER is still active
	                appServerClusterContent.setActualStatus(3);
	            } else {// other inactive servers
	                // Slave entries may be removed from the iterator inside
	                // updateSlaveServerStatus, so it must not be used for removal again
	                // afterwards.
	                refreshPlantProcessList = updateSlaveServerStatus(refreshPlantProcessList, masterHeartBeat, it, appServerClusterContent,
	                        loadBalancerMaster);
	            }
	        } else { // -- remove this client from the list
	            appServerClusterContent.setActualStatus(6);
	
	            // Removes the current element. The caller must have just obtained
	            // appServerClusterContent from it.next().
	            it.remove();
	
	            // -- turn OFF service if this application server has been shut down
	            if (appServerClusterContent.getID() == actualApplicationServerId) {// loadBalancerMaster shut down himself
	                // The master found its own shutdown record, so it stops its load balancer
	                // service.
	                loadBalancerMaster.stopService();
	            }
	        }
	        // Both flags are returned together because Java passes booleans by value, and the
	        // caller needs the updated values for the next entry.
	        ProcessUpdateForFailoverMasterDTO processUpdateForFailoverMasterDTO = new ProcessUpdateForFailoverMasterDTO();
	        processUpdateForFailoverMasterDTO.setMasterStillActive(masterStillActive);
	        processUpdateForFailoverMasterDTO.setRefreshPlantProcessList(refreshPlantProcessList);
	        return  processUpdateForFailoverMasterDTO;
	    }
}
