package obvatia.bl.loadbalancer;

import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsServerTransactional;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDFailOverProcess;
import obvatia.dto.loadbalancer.ProcessUpdateForFailoverMasterDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.ILoadBalancerAppServer;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.IStoppableThread;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Database work of the load balancer (failover records, master record, cluster members, plant
 * process status), each call in a server transaction of its own: the load balancer threads run
 * outside of any user session.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsServerTransactional(throwToCaller = ServerArchipelException.class)
public class LoadBalancerMgr {

    private LoadBalancerService loadBalancerService;
    private ApplicationAccessService applicationAccessService;
    private IPDFailOverProcess pdFailOverProcess;
    private IPDAppServerCluster pdAppServerCluster;
    private IPDApplicationServer pdApplicationServer;

    // ------------------------------------------------------------ failover processes (all servers)

    /**
     * Refreshes the failover records of the processes running on this server.
     */
    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public void updateExecutedFailOverProcesses(ApplicationServer currentApplicationServer, IStoppableThread stoppableThread,
            ILoadBalancerAppServer loadBalancer, ArrayList<IPlantProcess> executedProcesses) throws ServerArchipelException {
        // The loadBalancer may be null. The message, and the size of the list, are only built when
        // debug is on.
        if (loadBalancer != null && loadBalancer.isDebugEnabled()) {
            loadBalancer.debug("Update " + executedProcesses.size() + " failover processes of server " + currentApplicationServer.getID());
        }
        loadBalancerService.updateExecutedFailoverProcesses(currentApplicationServer, stoppableThread, executedProcesses);
    }

    /**
     * Removes the failover records of all processes of the server (it stops executing them).
     */
    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public void removeAllFailOverProcesses(long applicationServerId, ILoadBalancerAppServer loadBalancer) throws ServerArchipelException {
        if (loadBalancer != null && loadBalancer.isDebugEnabled()) {
            loadBalancer.debug("Remove all failover processes of server " + applicationServerId);
        }
        pdFailOverProcess.removeAllForApplicationServer(applicationServerId);
    }

    /**
     * Creates the failover record of a process starting on this server; an older record of the
     * process (another server) is replaced.
     */
    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public void createFailOverProcess(long plantProcessId, ILoadBalancerAppServer loadBalancer) throws ServerArchipelException {
        // The record always names this server, the one registered in the database, and never the
        // caller's server.
        FailOverProcess fop = new FailOverProcess(plantProcessId);
        fop.setApplicationServer(new ApplicationServer(AppServer.getInstance().getRegisteredDBObject().getID()));
        try {
            // The old record is removed first, so a process keeps one record. A missing record is
            // only a debug message, but any other failure is thrown before the create.
            pdFailOverProcess.remove(plantProcessId);
        } catch (NoDataFoundException e) {
            if (loadBalancer != null && loadBalancer.isDebugEnabled()) {
                loadBalancer.debug("No older failover record of process " + plantProcessId);
            }
        }
        pdFailOverProcess.create(fop);
    }

    /**
     * Removes the failover record of an ended process; a failure is only logged.
     */
    @AbsServerTransactional(doCommit = true)
    public void removeFailOverProcess(long plantProcessId) {
        // No error reaches the caller: a missing record counts as done, and other failures are
        // only logged.
        try {
            pdFailOverProcess.remove(plantProcessId);
        } catch (NoDataFoundException e) {
            // already removed
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot remove failover process " + plantProcessId);
        }
    }

    // ------------------------------------------------------------ process execution

    /**
     * Marks the plant process failed after its run threw; the failure is logged, not thrown.
     */
    @AbsServerTransactional(doCommit = true)
    public void onProcessException(Exception exception, PlantProcess plantProcess) {
        // Any Exception is caught, so a failure while marking the process failed does not reach
        // the thread that ran it.
        try {
            applicationAccessService.onProcessException(exception, plantProcess);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Plant process failed: " + plantProcess);
        }
    }

    /**
     * Closes the log job of a run (when one was recorded).
     */
    @AbsServerTransactional(doCommit = true)
    public void onProcessExecFinally(long absLogProcessJobId) {
        // A failure to close the log job is only logged.
        try {
            applicationAccessService.onProcessExecFinally(absLogProcessJobId);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot close log job " + absLogProcessJobId);
        }
    }

    /**
     * The plant process with its details.
     */
    public PlantProcess loadPlantProcess(long plantProcessId) throws ServerArchipelException {
        // No method-level annotation is set, so the class setting applies, without doCommit.
        return loadBalancerService.genericLoad(plantProcessId, PlantProcess.class);
    }

    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public void setPlantProcessFailed(PlantProcess plantProcess, IMasterAppServer loadBalancerMaster) throws ServerArchipelException {
        loadBalancerService.setPlantProcessFailed(plantProcess, loadBalancerMaster);
    }

    // ------------------------------------------------------------ cluster and master

    /**
     * The application servers registered in the database.
     */
    public ArrayList<ApplicationServer> getAllApplicationServers() throws ServerArchipelException {
        // The empty criteria put no filter on the servers, so all of them are read.
        return pdApplicationServer.getCollection(new SelectionCriteria());
    }

    /**
     * The master server registered for the cluster, null when there is none.
     */
    public ApplicationServer getMasterApplicationServer(long appServerClusterId) throws ServerArchipelException {
        // Only the id is set before loadInfo fills the cluster. The master comes from that loaded
        // info.
        AppServerCluster appServerCluster = new AppServerCluster(appServerClusterId);
        pdAppServerCluster.loadInfo(appServerCluster);
        return appServerCluster.getMasterApplicationServer();
    }

    /**
     * Last time the master of the cluster refreshed its record; null when this server is the
     * master or there is no record.
     */
    public Timestamp getMasterAccessTimestamp(long appServerClusterId) throws ServerArchipelException {
        return loadBalancerService.getMasterAccessTimestamp(appServerClusterId);
    }

    public ArrayList<AppServerClusterContent> refreshApplicationServersInCluster(long appServerClusterId,
            IMasterAppServer loadBalancerMaster) {
        // The method declares no checked exception, so it throws none to the caller.
        return loadBalancerService.refreshApplicationServersInCLuster(new AppServerCluster(appServerClusterId), loadBalancerMaster);
    }

    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public void createFailOverMasterRecord(long appServerClusterId, long applicationServerId) throws ServerArchipelException {
        try {
            // All master records of the cluster are deleted first, so the new record is the only
            // one. A cluster with no record yet is not an error.
            loadBalancerService.deleteFailOverMasterRecords(appServerClusterId);
        } catch (NoDataFoundException e) {
            // the cluster had no master record yet
        }
        loadBalancerService.createFailOverMasterRecord(appServerClusterId, applicationServerId);
    }

    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public void updateFailOverMasterRecord(long appServerClusterId, long applicationServerId) throws ServerArchipelException {
        // The lock is taken in the same call, before the update. Keep this order.
        loadBalancerService.lockFailOverMasterRecord(appServerClusterId);
        loadBalancerService.updateFailOverMasterRecord(appServerClusterId, applicationServerId);
    }

    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public void deleteFailOverMasterRecord(long applicationServerId) throws ServerArchipelException {
        // The record is deleted by server id, while create and update go by cluster.
        loadBalancerService.deleteFailOverMasterRecord(applicationServerId);
    }

    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public void initializeMonitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster) throws ServerArchipelException {
        loadBalancerService.initializeMonitorSlaveForProcessExecution(loadBalancerMaster);
    }

    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public void monitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster, IStoppableThread stoppableThread)
            throws ServerArchipelException {
        loadBalancerService.monitorSlaveForProcessExecution(loadBalancerMaster, stoppableThread);
    }

    /**
     * One pass of the master over the members of its cluster: pings the slaves, stores their
     * heart beats and drops the members that are gone or shut down.
     *
     * @return true when the plant process list must be re-read
     */
    @AbsServerTransactional(doCommit = true, throwToCaller = ServerArchipelException.class)
    public ProcessUpdateForFailoverMasterDTO checkClusterMembers(ArrayList<AppServerClusterContent> members,
            ApplicationServer actualApplicationServer, IHeartBeat masterHeartBeat, IMasterAppServer loadBalancerMaster)
            throws ServerArchipelException {
        // A fresh result is made for each pass. With no members, its default flags are returned.
        ProcessUpdateForFailoverMasterDTO result = new ProcessUpdateForFailoverMasterDTO();
        Iterator<AppServerClusterContent> it = members.iterator();
        while (it.hasNext()) {
            AppServerClusterContent member = it.next();
            // Each member is checked with the flags of the result before it, so the master-active
            // and refresh flags carry over from member to member. The iterator is passed on so a
            // member can be dropped from the list during the loop.
            result = loadBalancerService.checkRefreshPlantProcessList(member, actualApplicationServer,
                    actualApplicationServer.getID(), masterHeartBeat, it, result.isMasterStillActive(),
                    result.isRefreshPlantProcessList(), loadBalancerMaster);
        }
        return result;
    }
}
