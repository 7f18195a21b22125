package obvatia.loadbalancer;

/**
 * Interface for load balancer calls on application servers.
 */
public interface ILoadBalancerAppServer {
  /**
   * These are logging and lifecycle hooks shared by master and slave load balancers.
   */
  void log(Exception ex);

  void log(Exception ex, String info);

  void log(String message);

  void debug(String message);

  boolean isDebugEnabled();

  void startService();

  void stopService();
}
