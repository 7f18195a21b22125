/*
 * Declares the calls a load balancer makes on a slave application server in a cluster, on top of
 * the logging and service start/stop of ILoadBalancerAppServer. They cover identifying the cluster
 * and this server, looking up and checking the master, becoming master, starting and killing
 * processes with heartbeat results, and notifying the master to refresh. initialize takes the
 * cluster id.
 */
package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.session.IAppServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;

/**
 * Interface for load balancer calls on slave application servers.
 */
public interface ILoadBalancerSlave extends ILoadBalancerAppServer {

  long getAppServerClusterId();

  long getActualApplicationServerId();

  IApplicationServer getMasterInMyCluster();

  boolean isMasterAlive(IApplicationServer masterToCheck);

  void becomeMaster();

  void monitorMasterForFailOver();

  void killAllRunningProcesses();

  IHeartBeat getMasterHeartBeat();

  Timestamp getLastSlaveAccessedTime();

  void informMasterForRefresh(boolean forceUpdate, boolean fastUpdate);

  IHeartBeat fillHeartBeat(IApplicationServer appServer);

  IHeartBeat getSlaveHeartBeat(IHeartBeat masterHeartbeat);

  /**
   * This is the only method here declaring the checked ServerArchipelException, so implementations
   * of the others cannot throw it.
   */
  IHeartBeat startProcess(Timestamp date, IPlantProcess plantProcess, boolean isDemon)
      throws ServerArchipelException;

  IHeartBeat killProcess(long plantProcessExecutionId);

  IAppServer getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(IApplicationServer applicationServer);

  void removeProcessForMonitoring(FailOverProcess failOverProcess);

  void initialize(long clusterId);

}
