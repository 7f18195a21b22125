/*
 * Extends the slave contract with calls meant for the master application server. They cover
 * starting and stopping failover table updates and slave process monitoring, tracking running
 * processes, holding heartbeats per application server, updating the list of servers in the
 * cluster, and choosing the next available executor. Because IMasterAppServer extends
 * ILoadBalancerSlave, a master implementation must also provide every slave call.
 */
package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interface for load balancer calls on the master application server.
 *
 */
public interface IMasterAppServer extends ILoadBalancerSlave {

  void startUpdatingFailoverTable();

  void stopUpdatingFailoverTable();

  void startMonitorSlaveForProcessExecution();

  void stopMonitorSlaveForProcessExecution();

  void maintainPlantProcessList();

  void addProcessForMonitoring(FailOverProcess failOverProcess);

  /**
   * The status argument has the same type as the values of the map returned by
   * getRunningProcesses.
   */
  void addProcessForMonitoring(FailOverProcess failOverProcess, LoadBalancerTimestampObject status);

  /**
   * Re-declared with the same signature as in ILoadBalancerSlave, so one implementation serves
   * both interfaces.
   */
  @Override
  void removeProcessForMonitoring(FailOverProcess failOverProcess);

  /**
   * A ConcurrentHashMap rejects null keys and values, and its iteration does not throw
   * ConcurrentModificationException while other threads change it.
   */
  ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject> getRunningProcesses();

  void updateListOfAvailableServersInCluster(ArrayList<AppServerClusterContent> content);

  void updateHeartBeat(long executedFrom, IHeartBeat slaveHearBeat);

  IHeartBeat getLatestHeartBeat(long appServerId);

  IHeartBeat retrieveSlaveHeartBeat(IHeartBeat heartbeat, ApplicationServer appServerPinged);

  void monitorPlantProcessExecution(IApplicationServer executedFromAppServer, IPlantProcess plantProcess) throws ServerArchipelException;

  IAppServerClusterContent getNextAvailableExecutor(int appServerId, long appServerClusterId);

}
